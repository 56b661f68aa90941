/*
 * Walks through sharing sign-in inside one card whose content a when picks: the email step until a
 * code is sent, then the code and name step, and, taking precedence over both, a prompt to sign
 * out other phones when verifySignIn reports any. Each button sets busy, and for the email and
 * code steps clears the old problem, before launching a helper that is handed the state holders it
 * needs to update. The problem text shows beneath whichever step is current.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.beltenix.pads.data.prefs.Settings
import com.beltenix.pads.data.sharing.Phone
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme
import kotlinx.coroutines.launch

/**
 * Turns secure sharing on: an email, then the code mailed to it and the name others see; then,
 * if the account is signed in elsewhere too, the choice to sign the other phones out.
 */
@Composable
fun SharingSignInScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    // Collected as State rather than delegated, so the holder itself can be passed to
    // verifySignIn.
    val settings = container.settings.settings.collectAsState(Settings())
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val otherPhones = remember { mutableStateOf<List<Phone>>(emptyList()) }
    // With a Unit key this runs once, filling the name field from stored settings.
    LaunchedEffect(Unit) { name.value = container.settings.current().name }

    ScreenFrame("Secure sharing", actions.back) {
        item {
            PadsCard {
                when {
                    // Checked first, so it wins even though sent is already true after a sign-in.
                    otherPhones.value.isNotEmpty() -> {
                        Text("You're signed in elsewhere too", style = MaterialTheme.typography.titleMedium, color = c.ink)
                        Text(
                            "Sharing is also on for ${otherPhones.value.joinToString { it.label }}. Sign that out so what you share comes from here.",
                            style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
                        )
                        PrimaryButton("Sign out the other", {
                            // busy is set before the launch, so the button turns off on the next
                            // recomposition, before the helper runs.
                            busy.value = true
                            scope.launch { signOutOtherPhones(actions, container, otherPhones) }
                        }, Modifier.fillMaxWidth(), enabled = !busy.value)
                        // Keeps the other sessions and leaves the screen.
                        QuietButton("Keep both", actions.back)
                    }
                    !sent.value -> {
                        Text(
                            "Share chosen things with one person you trust. Your email is used only to sign in; what you share is encrypted on this computer first.",
                            style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
                        )
                        PadsField(email, "Email", singleLine = true)
                        // Enabled only while idle with a non-blank email; the helper gets sent,
                        // problem and busy to report its result.
                        PrimaryButton("Send me a code", {
                            busy.value = true
                            problem.value = ""
                            scope.launch { sendSignInCode(container, email, sent, problem, busy) }
                        }, Modifier.fillMaxWidth(), enabled = !busy.value && email.value.isNotBlank())
                    }
                    else -> {
                        // The address is shown trimmed.
                        Text("We sent a code to ${email.value.trim()}.", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
                        PadsField(code, "Code", singleLine = true)
                        PadsField(name, "Your name, as your mentor or mentee sees it", singleLine = true)
                        // Enabled only while idle with both code and name filled in.
                        PrimaryButton("Sign in", {
                            busy.value = true
                            problem.value = ""
                            scope.launch { verifySignIn(container, actions, email, code, name, settings, otherPhones, problem, busy) }
                        }, Modifier.fillMaxWidth(), enabled = !busy.value && code.value.isNotBlank() && name.value.isNotBlank())
                        QuietButton("Use another email", {
                            // Goes back to the email step, clearing the code but keeping the email
                            // and name.
                            sent.value = false
                            code.value = ""
                        })
                    }
                }
                // Any non-blank problem shows at the bottom of the card, whichever step is
                // showing.
                if (problem.value.isNotBlank()) {
                    Text(problem.value, style = MaterialTheme.typography.bodyMedium, color = c.danger)
                }
            }
        }
    }
}
