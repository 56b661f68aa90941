/*
 * Lets the user choose a period, the summary parts and what the mentor may do with it, shows a
 * live preview of what the mentor will see, and shares the summary. All choices are held in
 * remembered state. A LaunchedEffect keyed on the period and the parts rebuilds the preview
 * whenever either one changes. The share button works only when an active mentor exists, no share
 * is running and at least one part is chosen; after sharing, it shows a toast and goes back.
 * Summaries that are already shared are found by matching stored summaries against share records,
 * and choosing one opens a ShareSheet drawn on top of the screen.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.beltenix.pads.data.db.ShareSummaryEntity
import com.beltenix.pads.data.sharing.ShareOutcome
import com.beltenix.pads.data.sharing.SharePermission
import com.beltenix.pads.data.sharing.ShareType
import com.beltenix.pads.data.sharing.SharedContent
import com.beltenix.pads.domain.PeriodSummary
import com.beltenix.pads.domain.TrendPeriod
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** A summary of a period for the mentor: the period, the parts it includes, a preview, and sharing it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SummaryScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    // The mentor in this status decides both the name used in the text and whether sharing is
    // allowed at all.
    val status by container.sharing.status.collectAsState()
    val period = remember { mutableStateOf(TrendPeriod.WEEK) }
    // Every part starts selected. Clearing them all disables the share button, but a preview is
    // still requested for the empty set.
    val parts = remember { mutableStateOf(PeriodSummary.Part.entries.toSet()) }
    val permission = remember { mutableStateOf(SharePermission.COMMENT) }
    val preview = remember { mutableStateOf<SharedContent?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The flow is wrapped in remember so each recomposition keeps collecting the same flow instead
    // of starting a new collection.
    val shares by remember { container.sharing.shares }.collectAsState(emptyList())
    val summaries by remember { container.db.sharing().observeSummaries() }.collectAsState(emptyList())
    val opened = remember { mutableStateOf<ShareSummaryEntity?>(null) }
    // A change to the period or the parts cancels the preview being built and starts a new one. If
    // previewSummary fails, the preview stays null and the card shows only its heading.
    LaunchedEffect(period.value, parts.value) {
        preview.value = runCatching { container.sharing.previewSummary(period.value, parts.value) }.getOrNull()
    }
    // Only the exact status "active" counts. A mentor with any other status is treated as no
    // mentor, which disables the share button.
    val mentor = status.myMentor?.takeIf { it.status == "active" }
    // A null or blank name falls back to a generic phrase. For example, otherName "" gives "Share
    // with your mentor".
    val who = mentor?.otherName?.ifBlank { null } ?: "your mentor"

    ScreenFrame("Share a summary", actions.back) {
        item {
            PadsCard {
                Text("Period", style = MaterialTheme.typography.titleSmall, color = c.inkMuted)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // The period is single-choice: tapping a chip replaces the current period.
                    TrendPeriod.entries.forEach { p -> PadsChip(p.label, period.value == p, { period.value = p }) }
                }
                Text("Include", style = MaterialTheme.typography.titleSmall, color = c.inkMuted)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // Tapping a part toggles it. A chosen part is removed and an unchosen one is
                    // added, and the set keeps each part at most once.
                    PeriodSummary.Part.entries.forEach { p ->
                        PadsChip(p.label, p in parts.value, { parts.value = if (p in parts.value) parts.value - p else parts.value + p })
                    }
                }
                Text("They may", style = MaterialTheme.typography.titleSmall, color = c.inkMuted)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    SharePermission.entries.forEach { p -> PadsChip(p.label, permission.value == p, { permission.value = p }) }
                }
            }
        }
        item {
            PadsCard {
                Text("What $who will see", style = MaterialTheme.typography.titleSmall, color = c.inkMuted)
                preview.value?.let { p ->
                    Text(p.title, style = MaterialTheme.typography.titleMedium, color = c.ink)
                    p.lines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium, color = c.ink) }
                }
            }
        }
        item {
            // The button below is still drawn, but it stays disabled until a confirmed mentor
            // exists.
            if (mentor == null) {
                Text("Sharing needs a mentor who has confirmed. Set one up in People.", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
            }
            PrimaryButton("Share with $who", {
                // The share runs in the screen's scope through runBusy, which is given the same
                // busy state that disables the button.
                scope.runBusy(busy, actions) {
                    // Only SAVED_FOR_LATER gets the offline message. Every other outcome is
                    // reported as shared.
                    val outcome = container.sharing.shareSummary(period.value, parts.value, permission.value)
                    actions.toast(
                        if (outcome == ShareOutcome.SAVED_FOR_LATER) "Saved. It'll be shared with $who when you're online."
                        else "Shared with $who",
                    )
                    actions.back()
                }
            }, Modifier.fillMaxWidth(), enabled = mentor != null && !busy.value && parts.value.isNotEmpty())
        }
        // Summaries already shared, each with its comments and a way to stop sharing it.
        val shared = summaries.filter { sum -> shares.any { it.itemType == ShareType.SUMMARY.wire && it.itemId == sum.id } }
        // A summary counts as shared when any share record has the SUMMARY wire type and the
        // summary's id. If nothing matches, the card is left out.
        if (shared.isNotEmpty()) item {
            PadsCard {
                Text("Shared summaries", style = MaterialTheme.typography.titleSmall, color = c.inkMuted)
                shared.forEach { sum -> ChoiceRow(sum.label, { opened.value = sum }) }
            }
        }
    }
    // The sheet is drawn outside the screen frame. Its dismiss callback clears opened, and that
    // removes the sheet.
    opened.value?.let { sum -> ShareSheet(ShareType.SUMMARY, sum.id, sum.label, actions.toast) { opened.value = null } }
}
