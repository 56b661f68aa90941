/*
 * Signs out of sharing, toasting either a confirmation or the explained failure.
 */
package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.sharing.explain

internal suspend fun signOutOfSharing(container: AppContainer, actions: AppActions) {
    // Alerts go off first and stay off even if sign-out fails.
    container.settings.setSharingAlerts(false)
    runCatching { container.sharing.signOut() }
        .onSuccess { actions.toast("Signed out. Your shared items stay shared until you stop them.") }
        .onFailure { actions.toast(explain(it)) }
}
