/*
 * Runs one PIN unlock attempt and maps each PinVault.Unlock outcome onto the caller's Compose
 * state holders. The PIN check runs on Dispatchers.Default, and the state writes happen after
 * withContext returns to the caller's context.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.beltenix.pads.DesktopApp
import com.beltenix.pads.desktop.security.PinVault

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Async PIN check for [UnlockScreen]. Verifies the PIN off the main thread and
 * writes the outcome into the caller's state holders.
 */
internal suspend fun unlockAttempt(
    app: DesktopApp,
    pin: String,
    error: MutableState<Boolean>,
    message: MutableState<String?>,
    waitUntil: MutableLongState,
    lockedOut: MutableState<Boolean>,
    clear: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.Default) { app.pin.unlock(pin) }
    when (result) {
        is PinVault.Unlock.Opened -> {
            error.value = false
            // Catching the failure lets the key wipe and the final two state updates still run.
            runCatching { app.unlock(result.databaseKey) }.onFailure {
                // The database couldn't be opened with the unlocked key.
                message.value = "PADS couldn't open its data. Restart PADS and try again."
            }
            // The key bytes are zeroed whether or not opening succeeded.
            result.databaseKey.fill(0)
        }
        is PinVault.Unlock.Wrong -> {
            error.value = true
            val tries = result.triesLeftBeforeWait
            // For example, tries 1 gives "1 more try"; tries 0 gives the bare sentence.
            message.value = if (tries > 0) {
                "That PIN isn't right. $tries more ${if (tries == 1) "try" else "tries"} before a short wait."
            } else {
                "That PIN isn't right."
            }
            // waitUntil holds an absolute epoch time and is set only for a positive wait.
            if (result.waitMillis > 0) waitUntil.longValue = System.currentTimeMillis() + result.waitMillis
        }
        is PinVault.Unlock.Wait -> waitUntil.longValue = System.currentTimeMillis() + result.millis
        PinVault.Unlock.LockedOut -> {
            lockedOut.value = true
        }
    }
    // Every outcome bumps this counter and then clears busy.
    clear.value = clear.value + 1
    busy.value = false
}
