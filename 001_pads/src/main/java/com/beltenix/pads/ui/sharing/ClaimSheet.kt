/*
 * A sheet for entering a code someone sent, in the direction chosen by offer. The Connect handler
 * sets busy and clears the old error before launching submitClaim, which is handed the code,
 * problem and busy states along with onDone, so the button stays disabled until busy is cleared
 * again.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.theme.PadsTheme
import kotlinx.coroutines.launch

/**
 * Enters a code someone sent: a mentee's invite (the mentor claims it) or, with [offer], a
 * mentor's offer (the mentee claims it). [onDone] gets the line to show once it is claimed.
 */
@Composable
fun ClaimSheet(offer: Boolean, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    // Not keyed, so the typed code and the error live as long as the sheet stays composed.
    val code = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    PadsSheet(if (offer) "Enter your mentor's code" else "Enter an invite code", onDismiss) {
        Text(
            if (offer) "The code your mentor sent you. They'll confirm it's you before anything is shared."
            else "The code the person you'll support sent you. They'll confirm it's you.",
            style = MaterialTheme.typography.bodyMedium,
            color = c.inkMuted,
        )
        PadsField(code, "Code", singleLine = true)
        problem.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = c.danger) }
        // A blank code keeps Connect disabled, as does a claim in flight.
        PrimaryButton("Connect", {
            // Set before the launch, so the button disables on the next frame even before the
            // coroutine has run.
            busy.value = true
            problem.value = null
            scope.launch { submitClaim(offer, container, onDone, code, problem, busy) }
        }, enabled = !busy.value && code.value.isNotBlank())
    }
}
