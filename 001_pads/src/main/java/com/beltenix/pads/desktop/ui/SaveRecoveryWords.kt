/*
 * Makes new recovery words on a background dispatcher, then reports success to the caller or shows
 * an error.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.domain.RecoveryPhrase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveRecoveryWords(
    onDone: (Boolean) -> Unit,
    container: AppContainer,
    app: DesktopApp,
    phrase: RecoveryPhrase,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Any exception from makeRecovery becomes ok = false instead of escaping.
    val ok = runCatching { withContext(Dispatchers.Default) {
        container.makeRecovery(app.pin, phrase)
    } }.isSuccess

    // Reset before branching, so the screen stops being busy whether the save worked or not.
    busy.value = false
    // Only tell the caller after the new words really exist.
    if (ok) {
        onDone(true)
    } else {
        message.value = "PADS couldn't save your new words. Your old ones still work. Try again."
    }
}
