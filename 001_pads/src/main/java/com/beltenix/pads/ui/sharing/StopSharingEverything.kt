package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.ShareEntity
import com.beltenix.pads.ui.AppActions

/** Stop every listed share; those that could not be stopped yet are counted as waiting. */
suspend fun stopSharingEverything(
    container: AppContainer,
    actions: AppActions,
    shares: State<List<ShareEntity>>,
    reload: MutableIntState
) {
    var waiting = 0
    for (s in shares.value) {
        // A thrown error counts like false: that share is counted as waiting, and the loop still
        // tries every remaining share.
        val ok = runCatching { container.sharing.unshare(s) }.getOrDefault(false)
        if (!ok) waiting++
    }
    actions.toast(
        if (waiting == 0) "Stopped sharing everything."
        else "Stopping. $waiting will finish when you're online."
    )
    reload.value++
}
