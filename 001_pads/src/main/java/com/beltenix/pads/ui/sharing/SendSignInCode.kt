/*
 * Requests a sign-in code for the entered email, recording success or an explained error in the
 * passed Compose states.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer

internal suspend fun sendSignInCode(
    container: AppContainer,
    email: MutableState<String>,
    sent: MutableState<Boolean>,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        container.sharing.sendCode(email.value)
        sent.value = true
    } catch (e: Exception) {
        problem.value = explain(e)
    } finally {
        // Cleared on both paths, even after a failure.
        busy.value = false
    }
}
