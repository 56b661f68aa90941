/*
 * Checks the PIN on a background dispatcher and turns each unlock outcome into Compose state for
 * the recovery flow.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.runtime.MutableState

import com.beltenix.pads.DesktopApp
import com.beltenix.pads.desktop.security.PinVault

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Checks the PIN before any recovery change starts.
internal suspend fun checkPinForRecoveryWords(
    onDone: (Boolean) -> Unit,
    app: DesktopApp,
    pin: String,
    checked: MutableState<Boolean>,
    message: MutableState<String?>,
    clear: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    // Running the unlock on Dispatchers.Default keeps it off the caller's dispatcher.
    val result = withContext(Dispatchers.Default) { app.pin.unlock(pin) }
    when (result) {
        is PinVault.Unlock.Opened -> {
            // Only the PIN matters here. Wipe the opened key right away.
            result.databaseKey.fill(0)
            checked.value = true
            message.value = null
        }
        is PinVault.Unlock.Wrong -> message.value = "That PIN isn't right."
        is PinVault.Unlock.Wait ->
            message.value = "Too many wrong PINs. Try again in ${waitText(result.millis)}."
        // Lockout ends the flow with false before the app locks.
        PinVault.Unlock.LockedOut -> {
            onDone(false)
            app.lock()
        }
    }
    // All four outcomes reach here, so clear changes once per attempt and busy is reset.
    clear.value += 1
    busy.value = false
}
