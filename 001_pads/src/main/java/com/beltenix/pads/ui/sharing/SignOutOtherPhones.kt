package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableIntState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.ui.AppActions

suspend fun signOutOtherPhones(
    container: AppContainer,
    actions: AppActions,
    reload: MutableIntState
) {
    // Reload is bumped only on success; a failure is only shown as a toast through explain.
    runCatching { container.sharing.signOutOtherPhones() }
        .onSuccess {
            actions.toast("Other phones signed out.")
            reload.value++
        }
        .onFailure { actions.toast(explain(it)) }
}
