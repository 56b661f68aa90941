/*
 * Runs the "Your data" screen: it exports data to a file, imports a PADS export and adds tasks
 * from pasted or file text. All work goes through one launcher, `run`. It sets `busy`, runs a
 * suspend block in the screen's coroutine scope, then shows the string the block returns as a
 * toast. `busy` turns off every action button until the block finishes. An import passes `pending`
 * to openExportSummary. When `pending` holds data, the contacts dialog at the end appears, and
 * that dialog's answer starts a second `run` that merges the data.
 */
package com.beltenix.pads.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltenix.pads.data.export.DataExport
import com.beltenix.pads.data.export.DataImport
import com.beltenix.pads.data.export.ExportData
import com.beltenix.pads.data.export.ImportProblem
import com.beltenix.pads.desktop.ui.FileDialogs
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.CloseOnBackKey
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import com.beltenix.pads.ui.toolbox.PickedDocument
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Your data: export everything as JSON or the check-ins as CSV, bring an export back in, and add
 * tasks from a plain list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DataScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    // The chosen export format, JSON by default; the chip row writes it and the Export button
    // reads it when pressed.
    val kind = remember { mutableStateOf(ExportKind.JSON) }
    // A parsed export waiting on the contacts question; while it is non-null the dialog below is
    // composed.
    val pending = remember { mutableStateOf<ExportData?>(null) }
    val pasted = remember { mutableStateOf("") }
    // Set true before the launch and false when the block ends or fails.
    val busy = remember { mutableStateOf(false) }
    // Says what the export, import or list did, or why it didn't; null: the contacts question comes first.
    val run = { block: suspend () -> String? ->
        busy.value = true
        scope.launch {
            // A CancellationException is rethrown so that cancelling the scope ends the job rather
            // than becoming a toast. Any other failure becomes text: an ImportProblem with a
            // message shows that message, and everything else, including an ImportProblem with a
            // null message, shows the generic line.
            val said = try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                (e as? ImportProblem)?.message ?: "PADS couldn't use that file. Choose another one."
            }
            // A null result shows no toast.
            said?.let(actions.toast)
            busy.value = false
        }
    }

    ScreenFrame("Your data", back = actions.back) {
        item {
            PadsCard {
                Text("Export", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text(
                    "JSON holds everything and can be brought back into PADS. CSV holds your check-ins, for a spreadsheet. " +
                        "The file isn't locked, so keep it somewhere private.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.inkMuted,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    ExportKind.entries.forEach { k -> PadsChip(k.name, kind.value == k, { kind.value = k }) }
                }
                // The suggested file name comes from today's date and the chosen kind. It is
                // picked before the save dialog, which runs before any coroutine starts.
                PrimaryButton("Export", {
                    val day = LocalDays.today()
                    val name = if (kind.value == ExportKind.CSV) DataExport.csvFileName(day) else DataExport.jsonFileName(day)
                    val file = FileDialogs.save("Export your data", name)
                    // A cancelled save dialog returns null, so nothing runs and `busy` stays
                    // false.
                    if (file != null) run {
                        writeExport(kind.value, container, file)
                        "Saved ${file.name}."
                    }
                }, enabled = !busy.value)
            }
        }
        item {
            PadsCard {
                Text("Import an export", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text(
                    "Adds what a PADS export holds. Nothing here is replaced, and what's already here isn't added twice.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.inkMuted,
                )
                SecondaryButton("Choose an export", {
                    // The open dialog is filtered to *.json files; a null result means the person
                    // cancelled, so nothing is launched.
                    val file = FileDialogs.open("Choose a PADS export", "*.json")
                    // The block's result decides what follows: a string is shown as a toast, and
                    // null means `pending` now holds the export for the dialog.
                    if (file != null) run { openExportSummary(file, container, pending) }
                }, enabled = !busy.value)
            }
        }
        item {
            PadsCard {
                Text("Add tasks from a list", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text(
                    "One task on each line. They go to My Plan's Inbox; ticked items and tasks already there are left out.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.inkMuted,
                )
                OutlinedTextField(
                    value = pasted.value,
                    onValueChange = { pasted.value = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    label = { Text("Paste a list") },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // `also` clears the field only after addTasksSummary returns. If it throws,
                    // the pasted text stays for another try.
                    PrimaryButton("Add these tasks", {
                        run { addTasksSummary(textReader(pasted.value), container).also { pasted.value = "" } }
                    }, enabled = !busy.value && pasted.value.isNotBlank())
                    SecondaryButton("From a text file", {
                        val file = FileDialogs.open("Choose a list", "*.txt")
                        if (file != null) run {
                            // readText is capped at MAX_TASK_LIST_BYTES and returns null here for
                            // a file over the cap. That null is answered with the too-big message
                            // and nothing is added.
                            val text = PickedDocument(file).readText(DataImport.MAX_TASK_LIST_BYTES)
                            if (text == null) "That file is too big for a list of tasks." else addTasksSummary(textReader(text), container)
                        }
                    }, enabled = !busy.value)
                }
            }
        }
    }

    // An export with saved contacts waits here until the person says whether to bring them in.
    pending.value?.let { data ->
        val merge = { withContacts: Boolean ->
            pending.value = null
            run { mergeSummary(container, data, withContacts) }
        }
        // Back, dismissal and both buttons all clear `pending`, which closes the dialog. The merge
        // lambda clears it before launching, so a second tap can't start a second merge.
        CloseOnBackKey { pending.value = null }
        // The count is pluralised by hand: 1 gives "1 saved contact", and 0 or 3 give "0 saved
        // contacts" or "3 saved contacts".
        AlertDialog(
            onDismissRequest = { pending.value = null },
            title = { Text("Bring your contacts too?") },
            text = { Text("This export holds ${data.contacts.size} saved contact${if (data.contacts.size == 1) "" else "s"}. Add them along with everything else?") },
            confirmButton = { TextButton(onClick = { merge(true) }) { Text("Add contacts too") } },
            dismissButton = { TextButton(onClick = { merge(false) }) { Text("Leave them out") } },
        )
    }
}
