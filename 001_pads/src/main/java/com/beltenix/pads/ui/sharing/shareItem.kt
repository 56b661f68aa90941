/*
 * Shares an item with the chosen permission and tells the user, via toast, whether it went out now
 * or was queued.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.ShareOutcome
import com.beltenix.pads.data.sharing.SharePermission
import com.beltenix.pads.data.sharing.ShareType

internal suspend fun shareItem(container: AppContainer, type: ShareType, itemId: Long, toast: (String) -> Unit, name: String, permission: MutableState<SharePermission>) {
    val outcome = container.sharing.share(type, itemId, permission.value)
    // Any outcome other than SAVED_FOR_LATER gets the plain "Shared" message.
    toast(
        if (outcome == ShareOutcome.SAVED_FOR_LATER) "Saved. It'll be shared with $name when you're online."
        else "Shared with $name"
    )
}
