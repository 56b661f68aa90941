package com.beltenix.pads.desktop.ui

import androidx.compose.runtime.MutableState
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.desktop.security.PinVault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the current PIN on the worker, reports the outcome, and bumps the clear counter. */
suspend fun pinChangeUnlockCheck(
    onDone: (Boolean) -> Unit,
    app: DesktopApp,
    pin: String,
    checked: MutableState<Boolean>,
    message: MutableState<String?>,
    clear: MutableState<Int>,
) {
    // The PIN check runs on Dispatchers.Default, and its result is handled back on the caller's
    // context.
    when (val result = withContext(Dispatchers.Default) { unlockForPinChange(app, pin) }) {
        is PinVault.Unlock.Opened -> {
            result.databaseKey.fill(0) // only the PIN check matters here; the key isn't kept
            checked.value = true
            message.value = null
        }
        is PinVault.Unlock.Wrong -> message.value = "That PIN isn't right."
        is PinVault.Unlock.Wait -> message.value =
            "Too many wrong PINs. Try again in " + waitText(result.millis) + "."
        // A lockout closes the change with false, then locks the whole app.
        PinVault.Unlock.LockedOut -> {
            onDone(false)
            app.lock()
        }
    }
    // Runs after every outcome, lockout included, so each attempt changes the counter's value.
    clear.value = clear.value + 1
}
