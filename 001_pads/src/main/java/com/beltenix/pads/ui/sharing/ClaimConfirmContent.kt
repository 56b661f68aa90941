/*
 * Renders a prompt asking a mentor to confirm that the person who entered their offer code is the
 * one they meant to support, then sends the yes-or-no answer. Colors, the mentorship, a coroutine
 * scope, app actions, the container and a shared busy flag are fixed at construction, and invoke
 * draws the texts and two buttons. Both buttons hand their answer to runMentorAction with the same
 * scope, busy flag and actions, calling container.sharing.answerClaim with true or false.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.theme.PadsColors
import kotlinx.coroutines.CoroutineScope

internal class ClaimConfirmContent(
    private val c: PadsColors,
    private val m: Mentorship,
    private val scope: CoroutineScope,
    private val actions: AppActions,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padsCard: ColumnScope) {
        Text("Is this the person you offered to support?", color = c.ink, style = MaterialTheme.typography.titleMedium)
        // isBlank also treats a whitespace-only name as missing, so it shows "Someone".
        val who = if (m.otherName.isBlank()) "Someone" else m.otherName
        // The email is added in parentheses only when it is non-null, so a blank name with no
        // email reads "Someone entered your offer code."
        Text(
            "$who${m.otherEmail?.let { " ($it)" } ?: ""} entered your offer code.",
            color = c.ink,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "You'll see nothing until they choose to share something.",
            color = c.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Reading busy.value here ties the button's enabled state to the shared flag.
        PrimaryButton(
            "Yes, that's them",
            { runMentorAction(scope, busy, actions) { container.sharing.answerClaim(m, true) } },
            Modifier.fillMaxWidth(),
            enabled = !busy.value,
        )
        QuietButton("No, that's not them", {
            runMentorAction(scope, busy, actions) { container.sharing.answerClaim(m, false) }
        }, Modifier.fillMaxWidth())
    }
}
