/*
 * Replaces the recovery words in two stages inside one dialog: first a PIN check, then a freshly
 * generated phrase to write down and save. The checked flag switches the dialog from the first
 * stage to the second. The busy flag is raised before saving, and while it is up, cancelling by
 * back key, outside tap or the Cancel button does nothing. Problems from either stage go into the
 * shared message state shown under the content. WordsToWriteDown is also used by first-run setup
 * and lays the phrase out three words to a row.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.domain.RecoveryPhrase
import com.beltenix.pads.ui.components.CloseOnBackKey
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.settings.KeepOffScreenshots
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

/**
 * Making new recovery words: the PIN first, then twelve fresh words to write down, kept off
 * screenshots. [onDone] hears true once the new words are saved; the old ones no longer open PADS.
 */
@Composable
internal fun RecoveryWordsDialog(app: DesktopApp, container: AppContainer, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    val checked = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The back key and an outside tap both answer false, but only when no save is in flight.
    CloseOnBackKey { if (!busy.value) onDone(false) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDone(false) },
        title = { Text("Recovery words") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                if (!checked.value) {
                    // The checked state is passed to the check, and the dialog moves on to the new
                    // words only once it becomes true.
                    CheckPin("Enter your PIN to make new words", busy, message) { pin, clear ->
                        checkPinForRecoveryWords(onDone, app, pin, checked, message, clear, busy)
                    }
                } else {
                    NewWords(busy.value) { phrase ->
                        busy.value = true
                        scope.launch { saveRecoveryWords(onDone, container, app, phrase, busy, message) }
                    }
                }
                message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = PadsTheme.colors.danger) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { onDone(false) }, enabled = !busy.value) { Text("Cancel") } },
    )
}

/** Twelve fresh words in a grid, saved once the person says they have written them down. */
@Composable
private fun NewWords(busy: Boolean, onSave: (RecoveryPhrase) -> Unit) {
    KeepOffScreenshots()
    // Remembered so recompositions keep the same words: the phrase shown is the phrase saved.
    val phrase = remember { RecoveryPhrase.generate() }
    val written = remember { mutableStateOf(false) }
    Text(
        "If you forget your PIN, these twelve words are the only way back in, and they open the " +
            "backups you make from now on. Write them down and keep them somewhere safe. Your old " +
            "words won't open PADS any more, but backups made before now still need them.",
        style = MaterialTheme.typography.bodyMedium,
        color = PadsTheme.colors.inkMuted,
    )
    WordsToWriteDown(phrase, written)
    // Enabled only after the written-down tick, and only while no save is running.
    PrimaryButton("Save these words", { onSave(phrase) }, Modifier.fillMaxWidth(), enabled = written.value && !busy)
}

/** New recovery words in rows of three, and the tick that says they are written down. */
@Composable
internal fun WordsToWriteDown(phrase: RecoveryPhrase, written: MutableState<Boolean>) {
    // withIndex keeps each word's position across chunks, so the second row is numbered 4, 5 and
    // 6. Each cell takes an equal share of the row, so a shorter last chunk gets wider cells.
    phrase.words.withIndex().chunked(3).forEach { row ->
        Row(Modifier.fillMaxWidth()) {
            row.forEach { (i, word) ->
                Text("${i + 1}. $word", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = PadsTheme.colors.ink)
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Writes straight into the caller's state, which is what enables the caller's save or
        // finish button.
        Checkbox(checked = written.value, onCheckedChange = { written.value = it })
        Text("I've written them down", style = MaterialTheme.typography.bodyMedium, color = PadsTheme.colors.ink)
    }
}
