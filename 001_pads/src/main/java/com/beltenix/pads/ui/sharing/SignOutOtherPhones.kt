/*
 * Signs out the user's other phones through the sharing layer and reports the result by toast, in
 * two overloads. The public one refreshes through a reload counter, and the internal one also
 * empties the shown phone list and goes back.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Phone
import com.beltenix.pads.ui.AppActions

suspend fun signOutOtherPhones(
    container: AppContainer,
    actions: AppActions,
    reload: MutableIntState
) {
    runCatching { container.sharing.signOutOtherPhones() }
        .onSuccess {
            actions.toast("Other phones signed out.")
            reload.value++
        }
        .onFailure { actions.toast(explain(it)) }
}

internal suspend fun signOutOtherPhones(
    actions: AppActions,
    container: AppContainer,
    otherPhones: MutableState<List<Phone>>,
) {
    val signedOutEverywhere = runCatching { container.sharing.signOutOtherPhones() }
    if (signedOutEverywhere.isSuccess) {
        actions.toast("Signed out your other phone. Secure sharing is on here.")
    }
    // On failure the explained error is toasted instead of the success message.
    signedOutEverywhere.exceptionOrNull()?.let { actions.toast(explain(it)) }

    // The list is cleared and the screen left whether or not the sign-out worked.
    otherPhones.value = emptyList()
    actions.back()
}
