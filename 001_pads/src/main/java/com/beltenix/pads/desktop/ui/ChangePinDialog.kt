/*
 * Runs the PIN change as a two-step dialog. CheckPin takes the current PIN and passes it to
 * pinChangeUnlockCheck along with the checked flag, and the dialog moves on to ChoosePin only once
 * that flag is true. ChoosePin then collects the new PIN twice, and pinChangeApply stores it on a
 * coroutine. Both steps share one busy flag and one message.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.ui.components.CloseOnBackKey
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

/**
 * Changing the PIN: the current PIN first, then the new one twice. [onDone] hears true once the
 * new PIN is in place, false when the change is dropped (cancelled, or PINs no longer taken).
 */
@Composable
internal fun ChangePinDialog(app: DesktopApp, container: AppContainer, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // False until the current PIN passes; it alone decides which step is shown.
    val checked = remember { mutableStateOf(false) }
    // The error line for both steps; while it is non-null, the PIN boxes are drawn in the error
    // colour.
    val message = remember { mutableStateOf<String?>(null) }
    // While true, the back key, outside clicks and Cancel are all ignored, so a check or change in
    // progress can't be left half done.
    val busy = remember { mutableStateOf(false) }
    CloseOnBackKey { if (!busy.value) onDone(false) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDone(false) },
        title = { Text("Change your PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                if (!checked.value) {
                    CheckPin("Enter your PIN now", busy, message) { pin, clear ->
                        pinChangeUnlockCheck(onDone, app, pin, checked, message, clear)
                    }
                } else {
                    ChoosePin(enabled = !busy.value, message = message) { newPin ->
                        busy.value = true
                        // rememberCoroutineScope is cancelled when the dialog leaves composition,
                        // so a change still running then is cancelled with it.
                        scope.launch {
                            // pinChangeApply reports only success; a failed change keeps the old PIN.
                            runCatching { pinChangeApply(onDone, container, app, newPin) }.onFailure {
                                message.value = "PADS couldn't change your PIN. Your old PIN still works."
                                // Only a failure clears busy here, which re-enables ChoosePin so
                                // another PIN can be chosen.
                                busy.value = false
                            }
                        }
                    }
                }
                // Shown below whichever step is active, so a message set in one step stays until
                // that step replaces it.
                message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = PadsTheme.colors.danger) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { onDone(false) }, enabled = !busy.value) { Text("Cancel") } },
    )
}
