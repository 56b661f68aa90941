/*
 * Keeps an existing vault behind a PIN, with two fallback panes. UnlockScreen picks one of three
 * views from its own state: the recovery pane while recovering, the locked-out pane once PINs are
 * no longer taken, and otherwise the PIN field. A complete PIN launches unlockAttempt, which is
 * handed the error, message, wait deadline, lockout, clear counter and busy states. LockedOutPane
 * offers the recovery words or a confirmed wipe. RecoverPane parses the typed words, checks them
 * against the vault off the main thread, and on success holds the opened key until a new PIN is
 * chosen.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.domain.RecoveryPhrase
import com.beltenix.pads.ui.components.ConfirmDialog
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.settings.KeepOffScreenshots
import com.beltenix.pads.ui.theme.PadsTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The PIN pad in front of a locked vault. Six digits try the PIN; a wait after wrong PINs counts
 * down; once PINs are no longer taken only the recovery words or starting over are left.
 */
@Composable
internal fun UnlockScreen(app: DesktopApp) {
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Epoch millis before which no PIN is taken; 0 means there is no wait, because now is always
    // later.
    val waitUntil = remember { mutableLongStateOf(0L) }
    // Seeded from the PIN store once. After that it is this screen's state, and it is passed to
    // unlockAttempt.
    val lockedOut = remember { mutableStateOf(app.pin.isLockedOut()) }
    // A counter rather than a flag, so that bumping it to any new value reruns the LaunchedEffect
    // below that empties the field.
    val clear = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val recovering = remember { mutableStateOf(false) }
    val hasRecovery = remember { app.pin.hasRecovery() }
    // Ticks once a second while a wait runs, so the field comes back on by itself.
    val now by produceState(System.currentTimeMillis(), waitUntil.longValue) {
        // produceState restarts whenever waitUntil changes. Example: with a deadline 3,500 ms
        // ahead, the loop wakes four times, and after the fourth wake now has passed the deadline,
        // so waiting turns false.
        while (value < waitUntil.longValue) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    // Drives both the disabled field and the countdown text. It turns false with no other event,
    // because now keeps ticking.
    val waiting = now < waitUntil.longValue
    // Each attempt empties the field, whatever its outcome.
    LaunchedEffect(clear.value) { pin.value = "" }

    SetupColumn {
        when {
            // Recovery is tested before lockout so that the recovery button on the locked-out pane
            // can take over the screen.
            recovering.value -> RecoverPane(app, onBack = { recovering.value = false })
            lockedOut.value -> LockedOutPane(app, hasRecovery, onRecover = { recovering.value = true })
            else -> {
                Text("Welcome back", style = MaterialTheme.typography.headlineMedium, color = PadsTheme.colors.ink)
                Text("Enter your PIN", style = MaterialTheme.typography.titleMedium, color = PadsTheme.colors.inkMuted)
                PinField(
                    value = pin.value,
                    onValueChange = {
                        pin.value = it
                        if (it.length == PIN_LENGTH && !busy.value && !waiting) {
                            busy.value = true
                            scope.launch { unlockAttempt(app, it, error, message, waitUntil, lockedOut, clear, busy) }
                        }
                    },
                    enabled = !busy.value && !waiting,
                    isError = error.value,
                )
                // A running wait overrides any message from the last attempt. The remaining time
                // goes through waitText, which rounds up.
                val shown = if (waiting) "Too many wrong PINs. Try again in ${waitText(waitUntil.longValue - now)}." else message.value
                shown?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = PadsTheme.colors.danger) }
                if (hasRecovery) QuietButton("Forgot your PIN?", { recovering.value = true })
            }
        }
    }
}

/** No more PINs are taken: the recovery words, or deleting everything and starting over. */
@Composable
private fun LockedOutPane(app: DesktopApp, hasRecovery: Boolean, onRecover: () -> Unit) {
    val scope = rememberCoroutineScope()
    val confirming = remember { mutableStateOf(false) }
    Text("PADS is locked", style = MaterialTheme.typography.headlineMedium, color = PadsTheme.colors.ink)
    Text(
        "Too many wrong PINs were tried, so PADS won't take a PIN any more.",
        style = MaterialTheme.typography.bodyLarge,
        color = PadsTheme.colors.inkMuted,
    )
    // Without recovery words, the only way on is to delete everything.
    if (hasRecovery) PrimaryButton("Use your recovery words", onRecover, Modifier.fillMaxWidth())
    SecondaryButton("Delete everything and start over", { confirming.value = true }, Modifier.fillMaxWidth())
    // ConfirmDialog closes itself first and then runs the block, which launches the wipe on this
    // pane's scope.
    if (confirming.value) {
        ConfirmDialog(
            "Delete everything?",
            "Everything PADS keeps on this computer is deleted. This can't be undone.",
            "Delete everything",
            "Keep it",
            { confirming.value = false },
        ) { scope.launch { lockedOutDeleteEverything(app) } }
    }
}

/**
 * The recovery words open the vault's key; a new PIN is then chosen and PADS opens. The words'
 * own mistakes are told apart before any check of the key.
 */
@Composable
private fun RecoverPane(app: DesktopApp, onBack: () -> Unit) {
    KeepOffScreenshots()
    val scope = rememberCoroutineScope()
    val words = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Holds the key bytes once the words open the vault. When it is not null, the pane switches to
    // choosing a new PIN.
    val opened = remember { mutableStateOf<ByteArray?>(null) }
    // Bumped after each failed key check so the wait below is read again.
    val recheck = remember { mutableIntStateOf(0) }
    // Counts down a wait after words that didn't open this vault.
    val wait by produceState(0L, recheck.intValue) {
        // recoverWaitCheck gives the remaining wait in millis, and the loop counts it down locally
        // without asking again. Example: 2,500 becomes 1,500, then 500, then 0.
        value = recoverWaitCheck(app)
        while (value > 0) {
            delay(1_000)
            value = (value - 1_000).coerceAtLeast(0)
        }
    }
    // RecoverOnDispose is handed the opened-key holder when this pane leaves the composition.
    DisposableEffect(Unit) { RecoverOnDispose(opened) }

    Text("Use your recovery words", style = MaterialTheme.typography.headlineMedium, color = PadsTheme.colors.ink)
    val key = opened.value
    if (key == null) {
        Text("Type your twelve words in order.", style = MaterialTheme.typography.bodyLarge, color = PadsTheme.colors.inkMuted)
        OutlinedTextField(
            value = words.value,
            onValueChange = { words.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            enabled = !busy.value && wait == 0L,
        )
        PrimaryButton("Check my words", {
            // A wrong count, unknown words and a checksum mismatch are all caught here. Those
            // cases never reach recoverKeyCheck and never bump recheck.
            when (val parsed = RecoveryPhrase.parse(words.value)) {
                is RecoveryPhrase.ParseResult.WrongCount ->
                    problem.value = "That's ${parsed.count} words. Your recovery words are twelve."
                is RecoveryPhrase.ParseResult.UnknownWords ->
                    problem.value = "Check word ${parsed.positions.joinToString(", ")}: it isn't one of the recovery words."
                RecoveryPhrase.ParseResult.ChecksumMismatch ->
                    problem.value = "Those words don't fit together. Check for a typo or a word out of order."
                is RecoveryPhrase.ParseResult.Ok -> {
                    busy.value = true
                    problem.value = null
                    scope.launch {
                        // The key check runs on Dispatchers.Default, off the UI thread.
                        val found = withContext(Dispatchers.Default) { recoverKeyCheck(app, parsed) }
                        if (found == null) {
                            problem.value = "Those words don't open this PADS."
                            recheck.intValue += 1
                        } else {
                            opened.value = found
                        }
                        busy.value = false
                    }
                }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy.value && wait == 0L)
        if (wait > 0) {
            Text("Too many tries. Try again in ${waitText(wait)}.", style = MaterialTheme.typography.bodyMedium, color = PadsTheme.colors.danger)
        }
        QuietButton("Back", onBack)
    } else {
        Text("Your words are right. Now choose a new PIN.", style = MaterialTheme.typography.bodyLarge, color = PadsTheme.colors.inkMuted)
        ChoosePin(enabled = !busy.value, message = problem) { newPin ->
            busy.value = true
            scope.launch {
                // Saves the new PIN with the opened key; recoverScreenSave is also handed the
                // problem and opened states.
                recoverScreenSave(problem, app, key, newPin, opened)
                busy.value = false
            }
        }
    }
    // Shared by both stages: word-parsing problems in the first, and save problems while choosing
    // the PIN.
    problem.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = PadsTheme.colors.danger) }
}
