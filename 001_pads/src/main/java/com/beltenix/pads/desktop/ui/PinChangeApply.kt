/*
 * Changes the stored PIN on a background dispatcher, then tells the caller it succeeded.
 */
package com.beltenix.pads.desktop.ui

import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the PIN change off the UI thread.
suspend fun pinChangeApply(
    onDone: (Boolean) -> Unit,
    container: AppContainer,
    app: DesktopApp,
    pin: String,
) {
    withContext(Dispatchers.Default) { container.changePin(app.pin, pin) }
    // Runs only after changePin returns; an exception skips this call.
    onDone(true)
}
