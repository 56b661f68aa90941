/*
 * Runs the Settings tab. It reads the stored settings and the sharing status as flows, and each
 * control launches a suspend helper in the screen's coroutine scope. Switches and chips draw their
 * state from the settings snapshot `s`, so they move only once the flow sends the stored change
 * back. The name field and the recovery-words flag are read once and then kept as local state. The
 * PIN and recovery dialogs are driven by boolean flags, and irreversible steps go through one
 * Confirm holder. All dialogs are composed after the ScreenFrame.
 */
package com.beltenix.pads.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltenix.pads.data.prefs.Settings
import com.beltenix.pads.data.prefs.ThemeChoice
import com.beltenix.pads.desktop.BuildInfo
import com.beltenix.pads.desktop.ui.ChangePinDialog
import com.beltenix.pads.desktop.ui.RecoveryWordsDialog
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.LocalDesktopApp
import com.beltenix.pads.ui.LocalPlatformUi
import com.beltenix.pads.ui.Routes
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.ConfirmDialog
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.sharing.SharingRoutes
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Settings tab: name, theme, reminder, lock and screenshots, PIN and recovery words, the
 * data, backup, devices and privacy screens, sharing, updates, and deleting everything.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val app = LocalDesktopApp.current
    val platform = LocalPlatformUi.current
    val scope = rememberCoroutineScope()
    // Settings() is the starting value until the flow sends its first value, so the first frame
    // can show default values.
    val state = container.settings.settings.collectAsState(Settings())
    val sharing by container.sharing.status.collectAsState()
    // The field is filled once from settings.current(), so later settings emissions never
    // overwrite what is being typed.
    val name = remember { mutableStateOf("") }
    // Read from the PIN store at first composition; after that only the recovery-words dialog sets
    // it to true.
    val hasRecovery = remember { mutableStateOf(app.pin.hasRecovery()) }
    val changingPin = remember { mutableStateOf(false) }
    val makingWords = remember { mutableStateOf(false) }
    // Holds at most one pending confirmation; null means no confirm dialog.
    val confirm = remember { mutableStateOf<Confirm?>(null) }
    // Null hides the update line; checkForUpdates fills it.
    val updateState = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { name.value = container.settings.current().name }
    val s = state.value

    ScreenFrame("Settings", back = null) {
        item {
            PadsCard {
                Heading("Your name")
                PadsField(name, "What PADS calls you", singleLine = true)
                // The name is saved only on this button; typing alone changes nothing stored.
                PrimaryButton("Save name", { scope.launch { saveName(container, actions, name) } })
            }
        }
        item {
            PadsCard {
                Heading("Theme")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // One chip for each ThemeChoice; the SYSTEM chip's label uses the platform's
                    // word for the device.
                    ThemeChoice.entries.forEach { t ->
                        PadsChip(
                            label = if (t == ThemeChoice.SYSTEM) "Match ${platform.deviceWord}" else t.label,
                            selected = s.theme == t,
                            onClick = { scope.launch { setTheme(container, t) } },
                        )
                    }
                }
            }
        }
        item {
            PadsCard {
                SwitchRow("Daily reminder", "A gentle nudge to check in. It never shows anything personal.", s.reminderEnabled) {
                    scope.launch { setReminder(container, it, actions) }
                }
                // Reminder time chips appear only while the reminder is on.
                if (s.reminderEnabled) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) { ReminderChips(scope, container, state) }
                }
                // Quiet hours is toggled on its own, separately from the reminder.
                SwitchRow("Quiet hours", "Nothing from PADS between 21:00 and 08:00.", s.quietHoursEnabled) {
                    scope.launch { setQuietHours(container, it) }
                }
            }
        }
        item {
            PadsCard {
                Heading("Lock PADS after")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) { LockTimeoutChips(scope, container, state) }
                // Turning the switch on calls allowScreenshots, and turning it off calls
                // disableScreenshots.
                SwitchRow("Allow screenshots", "Off keeps PADS out of screenshots and screen sharing.", s.allowScreenshots) { on ->
                    scope.launch { if (on) allowScreenshots(container) else disableScreenshots(container) }
                }
            }
        }
        item {
            PadsCard(padding = Space.s2) {
                ChoiceRow("Change PIN", { changingPin.value = true }, leading = Icons.Rounded.Password)
                // The supporting line follows hasRecovery, so it changes right after new words are
                // saved.
                ChoiceRow(
                    "Recovery words",
                    { makingWords.value = true },
                    leading = Icons.Rounded.Key,
                    supporting = if (hasRecovery.value) "Made. Make new ones if yours are lost." else "Not made yet. Without them a forgotten PIN can't be undone.",
                )
            }
        }
        item {
            PadsCard(padding = Space.s2) {
                ChoiceRow("Your data", { actions.navigate(Routes.DATA) }, leading = Icons.Rounded.Folder, supporting = "Export, import and add tasks from a list")
                ChoiceRow("Backup and restore", { actions.navigate(Routes.BACKUP) }, leading = Icons.Rounded.Backup)
                ChoiceRow("Linked devices", { actions.navigate(Routes.LINKED_DEVICES) }, leading = Icons.Rounded.Computer)
                ChoiceRow("Privacy centre", { actions.navigate(SharingRoutes.PRIVACY) }, leading = Icons.Rounded.Shield)
            }
        }
        // The sharing card appears only while signed in.
        if (sharing.signedIn) {
            item {
                PadsCard {
                    Heading("Sharing")
                    Text("Signed in as ${sharing.email}", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
                    SwitchRow("Sharing alerts", "Say when your mentor or mentee shares something new.", s.sharingAlerts) {
                        scope.launch { setSharingAlerts(container, it) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                        SecondaryButton("Sign out", { scope.launch { signOutOfSharing(container, actions) } })
                        // Deleting the account does nothing right away: it fills `confirm`, and
                        // the launch happens only in the dialog's confirm action.
                        QuietButton("Delete sharing account", {
                            confirm.value = Confirm(
                                "Delete your sharing account?",
                                "Your shares stop and the account is gone for good. What's on this computer stays.",
                                "Delete account",
                            ) { scope.launch { deleteSharingAccount(container, actions) } }
                        })
                    }
                }
            }
        }
        item {
            PadsCard {
                Heading("Updates")
                // Shows the version from BuildInfo.VERSION.
                Text("PADS ${BuildInfo.VERSION}", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
                updateState.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = c.ink) }
                // The result text is written to updateState, which shows it above this button.
                SecondaryButton("Check for updates", { scope.launch { checkForUpdates(platform, updateState) } })
            }
        }
        item {
            PadsCard {
                Heading("Delete everything")
                Text(
                    "Deletes everything PADS keeps on this computer, and your PIN and recovery words. Backups you saved elsewhere stay.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.inkMuted,
                )
                // Like the sharing account, this first asks through `confirm`; deleteEverything
                // runs only from the dialog's confirm action.
                SecondaryButton("Delete everything", {
                    confirm.value = Confirm(
                        "Delete everything?",
                        "Everything PADS keeps on this computer is deleted. This can't be undone.",
                        "Delete everything",
                    ) {
                        // The screen leaves as soon as the vault closes; the wipe must still finish.
                        scope.launch { withContext(NonCancellable) { deleteEverything(app) } }
                    }
                })
            }
        }
    }

    // The flag is cleared whatever the outcome; the toast shows only when the PIN really changed.
    if (changingPin.value) {
        ChangePinDialog(app, container) { changed ->
            changingPin.value = false
            if (changed) actions.toast("Your PIN is changed.")
        }
    }
    if (makingWords.value) {
        // Cancelling the dialog leaves hasRecovery as it was; only a save sets it to true.
        RecoveryWordsDialog(app, container) { saved ->
            makingWords.value = false
            if (saved) {
                hasRecovery.value = true
                actions.toast("Your new recovery words are saved.")
            }
        }
    }
    // "Keep it" and dismissal clear `confirm`; the confirm button runs the stored action.
    confirm.value?.let { ask ->
        ConfirmDialog(ask.title, ask.text, ask.action, "Keep it", { confirm.value = null }, ask.onConfirm)
    }
}

/** A question asked before something that can't be undone. */
private class Confirm(val title: String, val text: String, val action: String, val onConfirm: () -> Unit)

/**
 * A card title in the titleMedium style and the theme's ink colour.
 */
@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, color = PadsTheme.colors.ink)
}

/** A setting that is on or off, with a line saying what it does. */
@Composable
private fun SwitchRow(title: String, supporting: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The text column takes the remaining width, which pushes the switch to the row's end.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = PadsTheme.colors.ink)
            Text(supporting, style = MaterialTheme.typography.bodySmall, color = PadsTheme.colors.inkMuted)
        }
        // The switch draws `checked` from the caller, so a tap only reports the new value to
        // onChange; it moves when the caller's state changes.
        Switch(checked, onChange)
    }
}
