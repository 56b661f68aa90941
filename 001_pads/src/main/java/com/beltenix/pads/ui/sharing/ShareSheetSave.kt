package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.SharePermission
import com.beltenix.pads.data.sharing.ShareType

/** Saves a new share, then shows a toast. A failure propagates to the caller. */
internal suspend fun shareSheetSave(
    container: AppContainer,
    type: ShareType,
    itemId: Long,
    toast: (String) -> Unit,
    permission: MutableState<SharePermission>,
) {
    // The permission is read once here, so later changes to it do not affect this share.
    container.sharing.share(type, itemId, permission.value)
    toast("Saved")
}
