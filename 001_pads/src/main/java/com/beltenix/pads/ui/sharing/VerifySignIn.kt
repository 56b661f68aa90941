/*
 * Completes sign-in by checking the emailed code, then starts sharing sync, fills in an empty
 * display name and looks for other phones: with none it toasts and goes back, otherwise it hands
 * them to the caller's state.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.prefs.Settings
import com.beltenix.pads.data.sharing.Phone
import com.beltenix.pads.ui.AppActions

internal suspend fun verifySignIn(
    container: AppContainer,
    actions: AppActions,
    email: MutableState<String>,
    code: MutableState<String>,
    name: MutableState<String>,
    settings: State<Settings>,
    otherPhones: MutableState<List<Phone>>,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        container.sharing.verifyCode(email.value, code.value, name.value)

        container.startSharingSync()

        // Use the sign-in name when no display name is set yet.
        if (settings.value.name.isBlank()) {
            container.settings.setName(name.value)
        }

        // A failure to list phones is swallowed and counted as no other phones, so sign-in still
        // ends with the toast and back navigation.
        val others = runCatching { container.sharing.phones().filterNot { phone -> phone.thisPhone } }
            .getOrDefault(emptyList())
        if (others.isEmpty()) {
            actions.toast("Secure sharing is on")
            actions.back()
        } else {
            otherPhones.value = others
        }
    } catch (e: Exception) {
        problem.value = explain(e)
    } finally {
        busy.value = false
    }
}
