package com.beltenix.pads.desktop.ui

import androidx.compose.runtime.MutableState
import com.beltenix.pads.DesktopApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the new PIN and opens the database. */
suspend fun recoverScreenSave(
    problem: MutableState<String?>,
    app: DesktopApp,
    key: ByteArray,
    pin: String,
    opened: MutableState<ByteArray?>,
) {
    // A failed reset is caught and shown as a message instead of throwing to the caller.
    val changed = runCatching { withContext(Dispatchers.Default) { app.pin.resetPin(key, pin) } }
    if (changed.isFailure) {
        problem.value = "PADS couldn't save your new PIN. Restart PADS and try again."
        return
    }
    runCatching { app.unlock(key) }.onFailure {
        // The PIN is already changed at this point.
        problem.value = "PADS couldn't open its data. Restart PADS and try again."
    }
    // Wiped whether or not unlock succeeded.
    key.fill(0)
    opened.value = null
}
