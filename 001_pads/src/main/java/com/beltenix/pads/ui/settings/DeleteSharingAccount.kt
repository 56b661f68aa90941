package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.sharing.explain

internal suspend fun deleteSharingAccount(container: AppContainer, actions: AppActions) {
    // Alerts are turned off first, and they stay off even if deletion fails.
    container.settings.setSharingAlerts(false)
    runCatching { container.sharing.deleteAccount() }
        .onSuccess {
            // A failure to stop device sync is ignored; the account is already gone.
            runCatching { container.deviceSync.stopHere() }
            // Shown whether or not stopping device sync succeeded.
            actions.toast("Sharing account deleted.")
        }
        .onFailure { actions.toast(explain(it)) }
}
