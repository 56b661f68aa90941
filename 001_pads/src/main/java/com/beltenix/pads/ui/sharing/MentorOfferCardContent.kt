/*
 * Fills the card for a mentoring offer that is still waiting. It shows a headline, a line saying
 * the offerer will confirm whoever enters the code, and a quiet trailing button that cancels the
 * offer through runBusy.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.theme.PadsColors

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun OfferCardContent(
    m: Mentorship,
    c: PadsColors,
    scope: CoroutineScope,
    actions: AppActions,
    container: AppContainer,
    busy: MutableState<Boolean>,
) {
    // Without inviteExpiresAt the suffix is empty, so the headline is just "Offer waiting";
    // otherwise " · works until" and the formatted day are appended.
    val days = m.inviteExpiresAt?.let { " · works until ${day(it)}" } ?: ""
    Text(
        "Offer waiting$days",
        style = MaterialTheme.typography.bodyMedium,
        color = c.ink
    )
    Text(
        "When someone enters the code, you'll confirm it's them.",
        style = MaterialTheme.typography.bodySmall,
        color = c.inkMuted
    )
    QuietButton(
        "Cancel this offer",
        onClick = {
            scope.runBusy(busy, actions) {
                container.sharing.cancelInvite(m)
            }
        },
        trailing = true
    )
}
