/*
 * Runs first-time setup as a state machine over SetupStep: CHOOSE, then NAME, then PIN (skipped
 * when a PIN already exists), then WORDS. The PIN step creates the PIN and unlocks the vault. The
 * words step generates a phrase and saves it through saveRecoveryWords, whose onDone stores the
 * name with completeOnboarding. Choosing restore or linking only records a pendingRoute on the app
 * for after setup. SetupColumn is the fixed-width, centred layout that the unlock screen shares.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.domain.RecoveryPhrase
import com.beltenix.pads.ui.Routes
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.settings.KeepOffScreenshots
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * First-run setup, step by step along [SetupStep]. The name is stored last, by
 * completeOnboarding, because that ends setup. A PIN left by a setup that was never finished is
 * asked for first; setup then carries on without choosing a PIN again.
 */
@Composable
internal fun WelcomeScreen(app: DesktopApp) {
    val open = app.open.collectAsState()
    val scope = rememberCoroutineScope()
    // Starts at CHOOSE on each fresh composition and is not persisted.
    val step = remember { mutableStateOf(SetupStep.CHOOSE) }
    val name = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // While the PIN step creates the PIN, the vault exists before it is open.
    if (step.value != SetupStep.PIN && app.pin.isSetUp() && open.value == null) {
        UnlockScreen(app)
        return
    }
    SetupColumn {
        when (step.value) {
            SetupStep.CHOOSE -> {
                Text("Welcome to PADS", style = MaterialTheme.typography.headlineMedium, color = PadsTheme.colors.ink)
                Text(
                    "A private place for your days. What you write stays on this computer, locked with your PIN.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = PadsTheme.colors.inkMuted,
                )
                PrimaryButton("Start fresh", { step.value = SetupStep.NAME }, Modifier.fillMaxWidth())
                // Bringing data in needs an open vault, so its screen waits until setup is done.
                SecondaryButton("Restore a backup", {
                    // Records where to go after setup; the steps themselves are the same as for
                    // Start fresh.
                    app.pendingRoute.value = Routes.RESTORE
                    step.value = SetupStep.NAME
                }, Modifier.fillMaxWidth())
                SecondaryButton("Link with your other device", {
                    app.pendingRoute.value = Routes.LINKED_DEVICES
                    step.value = SetupStep.NAME
                }, Modifier.fillMaxWidth())
            }
            SetupStep.NAME -> {
                Text("What should PADS call you?", style = MaterialTheme.typography.headlineSmall, color = PadsTheme.colors.ink)
                PadsField(name, "Your name", singleLine = true)
                PrimaryButton("Next", {
                    // A PIN left by an earlier run sends the flow straight to the words.
                    step.value = if (app.pin.isSetUp()) SetupStep.WORDS else SetupStep.PIN
                }, Modifier.fillMaxWidth())
            }
            SetupStep.PIN -> {
                Text(
                    "Your PIN opens PADS on this computer. Pick six digits that aren't easy to guess.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = PadsTheme.colors.inkMuted,
                )
                ChoosePin(enabled = !busy.value, message = message) { pin ->
                    busy.value = true
                    scope.launch {
                        // The PIN is created off the main thread and yields key bytes that are
                        // used to unlock.
                        val key = withContext(Dispatchers.Default) { app.pin.create(pin) }
                        // runCatching turns an unlock failure into a message, and the step
                        // advances only on success.
                        runCatching { app.unlock(key) }
                            .onSuccess { step.value = SetupStep.WORDS }
                            .onFailure { message.value = "PADS couldn't open its data. Restart PADS and try again." }
                        // The key bytes are zeroed after unlock has had them, whether it succeeded
                        // or failed.
                        key.fill(0)
                        busy.value = false
                    }
                }
            }
            SetupStep.WORDS -> {
                // Called while the recovery words are on screen, as in the other places that show
                // them.
                KeepOffScreenshots()
                // Remembered so recompositions keep the phrase the person is copying.
                val phrase = remember { RecoveryPhrase.generate() }
                val written = remember { mutableStateOf(false) }
                Text("Your recovery words", style = MaterialTheme.typography.headlineSmall, color = PadsTheme.colors.ink)
                Text(
                    "If you forget your PIN, these twelve words are the only way back in. " +
                        "Write them down and keep them somewhere safe.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = PadsTheme.colors.inkMuted,
                )
                WordsToWriteDown(phrase, written)
                PrimaryButton("Finish setup", {
                    busy.value = true
                    scope.launch {
                        // Here onDone stores the name through completeOnboarding, which ends
                        // setup.
                        saveRecoveryWords(
                            onDone = { scope.launch { app.settings.completeOnboarding(name.value) } },
                            container = open.value!!,
                            app = app,
                            phrase = phrase,
                            busy = busy,
                            message = message,
                        )
                    }
                }, Modifier.fillMaxWidth(), enabled = written.value && !busy.value)
            }
        }
        // A single message line serves the PIN step and the words step alike.
        message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = PadsTheme.colors.danger) }
    }
}

/** The narrow, centred column that setup and unlock are laid out in. */
@Composable
internal fun SetupColumn(content: @Composable () -> Unit) {
    // Centres a fixed-width column in the whole window, so setup and unlock look the same at any
    // window size.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(480.dp).padding(vertical = Space.s6),
            verticalArrangement = Arrangement.spacedBy(Space.s4),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}
