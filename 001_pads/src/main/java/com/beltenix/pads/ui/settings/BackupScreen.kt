/*
 * Runs backup and restore from one screen. Settings supply the last backup time and any recorded
 * problem, the PIN holder reports whether recovery words exist, and file dialogs pick where to
 * save or what to restore. Both long actions go through run, which marks the screen busy, awaits a
 * suspend block that returns a message, and shows that message as the last item. saveBackupTo
 * records either success or a problem in settings, and restoreFrom checks the typed words before
 * opening the file. Making recovery words opens a dialog whose result sets hasRecovery.
 */
package com.beltenix.pads.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.data.prefs.Settings
import com.beltenix.pads.desktop.backup.BackupProblem
import com.beltenix.pads.desktop.backup.DesktopBackup
import com.beltenix.pads.desktop.ui.FileDialogs
import com.beltenix.pads.desktop.ui.RecoveryWordsDialog
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.RecoveryPhrase
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.LocalDesktopApp
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.theme.PadsTheme
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Backup and restore, on both the backup and the restore routes: the last backup and any
 * problem with it, making a backup (recovery words first when there are none), and restoring a
 * `.padsbackup` with the words that made it.
 */
@Composable
fun BackupScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val app = LocalDesktopApp.current
    val scope = rememberCoroutineScope()
    // A default Settings() is used until the flow's first emission, so the first frame can show no
    // backup and no problem.
    val s = container.settings.settings.collectAsState(Settings()).value
    // Read from app.pin once, on first composition; after that only the words dialog below sets
    // it, and only to true.
    val hasRecovery = remember { mutableStateOf(app.pin.hasRecovery()) }
    val makingWords = remember { mutableStateOf(false) }
    val source = remember { mutableStateOf<File?>(null) }
    val words = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    // run sets busy before launching and clears it after the block returns, and the block's text
    // replaces any earlier result. Every button that starts a run checks busy, so a second run
    // isn't started meanwhile.
    val run = { block: suspend () -> String ->
        busy.value = true
        scope.launch {
            result.value = block()
            busy.value = false
        }
    }

    ScreenFrame("Backup and restore", back = actions.back) {
        item {
            PadsCard {
                Text("Make a backup", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text(
                    "A backup holds everything in PADS, Toolbox files too, locked with your recovery words. " +
                        "Keep it somewhere other than this computer.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.inkMuted,
                )
                // A lastBackupAt of 0 or less counts as no backup, for example "Last backup: Today
                // at 14:05" versus "No backup made yet."
                Text(
                    if (s.lastBackupAt > 0) "Last backup: ${dayAndTime(s.lastBackupAt)}" else "No backup made yet.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.ink,
                )
                if (s.backupProblem.isNotBlank()) {
                    Text(s.backupProblem, style = MaterialTheme.typography.bodyMedium, color = c.danger)
                }
                if (hasRecovery.value) {
                    PrimaryButton("Make a backup", {
                        // The suggested file name comes from DesktopBackup.fileName for today. A
                        // null file, meaning nothing was chosen, runs nothing.
                        val file = FileDialogs.save("Save a backup", DesktopBackup.fileName(LocalDays.today()))
                        if (file != null) run { saveBackupTo(app, container, file) }
                    }, enabled = !busy.value)
                } else {
                    Text("Make your recovery words first. They're what opens a backup.", style = MaterialTheme.typography.bodyMedium, color = c.ink)
                    PrimaryButton("Make recovery words", { makingWords.value = true })
                }
            }
        }
        item {
            PadsCard {
                Text("Restore a backup", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text(
                    "Adds what a backup holds. Nothing here is replaced, and what's already here isn't added twice.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.inkMuted,
                )
                val file = source.value
                SecondaryButton(if (file == null) "Choose a backup" else "Choose another backup", {
                    // Only a chosen file replaces source; a null result keeps the earlier choice.
                    FileDialogs.open("Choose a backup", "*.${DesktopBackup.EXTENSION}")?.let { source.value = it }
                }, enabled = !busy.value)
                if (file != null) {
                    // KeepOffScreenshots is composed only while a file is chosen, that is, only
                    // while the words field is on screen.
                    KeepOffScreenshots()
                    Text(file.name, style = MaterialTheme.typography.bodyMedium, color = c.ink)
                    OutlinedTextField(
                        value = words.value,
                        onValueChange = { words.value = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                        label = { Text("The twelve recovery words this backup was made with") },
                        enabled = !busy.value,
                    )
                    // Here the words only need to be non-blank; counting and checking them happens
                    // in restoreFrom.
                    PrimaryButton("Restore", {
                        run { restoreFrom(container, file, words.value) }
                    }, enabled = !busy.value && words.value.isNotBlank())
                }
            }
        }
        // The last message stays until the next run replaces it.
        result.value?.let { text ->
            item { Text(text, style = MaterialTheme.typography.bodyLarge, color = c.ink) }
        }
    }

    if (makingWords.value) {
        // When saved is false the dialog just closes. When it is true, hasRecovery is also set, so
        // the Make a backup button appears.
        RecoveryWordsDialog(app, container) { saved ->
            makingWords.value = false
            if (saved) {
                hasRecovery.value = true
                actions.toast("Your new recovery words are saved.")
            }
        }
    }
}

/**
 * Saves a backup of the open vault to [file] and records when; a problem is recorded instead,
 * so the screen keeps showing it until a backup succeeds. Returns what to tell the person.
 */
internal suspend fun saveBackupTo(app: DesktopApp, container: AppContainer, file: File): String =
    try {
        // The backup time is recorded only after saveBackup returns without throwing.
        container.saveBackup(app.pin, file)
        container.settings.recordBackup(System.currentTimeMillis())
        "Backup saved as ${file.name}."
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch, because CancellationException is
        // itself an Exception and would otherwise be recorded as a backup problem.
        throw e
    } catch (e: Exception) {
        // A BackupProblem's own message is shown and stored. Any other exception, or a
        // BackupProblem with no message, gets the fixed folder message. The stored problem keeps
        // showing on this screen.
        val problem = (e as? BackupProblem)?.message ?: "PADS couldn't save the backup there. Choose another folder."
        container.settings.recordBackupProblem(problem)
        problem
    }

/**
 * Restores [file] with the typed [words]. Mistakes in the words themselves are told apart before
 * the backup is opened. Returns what to tell the person.
 */
internal suspend fun restoreFrom(container: AppContainer, file: File, words: String): String =
    when (val parsed = RecoveryPhrase.parse(words)) {
        is RecoveryPhrase.ParseResult.WrongCount ->
            "That's ${parsed.count} words. Your recovery words are twelve."
        is RecoveryPhrase.ParseResult.UnknownWords ->
            "Check word ${parsed.positions.joinToString(", ")}: it isn't one of the recovery words."
        // ChecksumMismatch is matched without is because it is a single object; the other failures
        // carry data. With eleven words, WrongCount reads "That's 11 words. Your recovery words
        // are twelve." UnknownWords at positions 3 and 7 reads "Check word 3, 7: …".
        RecoveryPhrase.ParseResult.ChecksumMismatch ->
            "Those words don't fit together. Check for a typo or a word out of order."
        is RecoveryPhrase.ParseResult.Ok -> try {
            // Only words that parsed reach the file, and describe() turns the restore result into
            // the message. Only BackupProblem is caught here, and the fixed message is used when
            // it carries none.
            container.restoreBackup(file, parsed.phrase).describe()
        } catch (e: BackupProblem) {
            e.message ?: "PADS couldn't read this backup. Nothing was changed."
        }
    }

/** A day and time: "Today at 14:05", "Sat 4 Jul at 09:30", or with another [joiner]. */
internal fun dayAndTime(millis: Long, joiner: String = " at "): String =
    LocalDays.relativeLabel(LocalDays.dayOf(millis), LocalDays.today()) + joiner +
        DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
