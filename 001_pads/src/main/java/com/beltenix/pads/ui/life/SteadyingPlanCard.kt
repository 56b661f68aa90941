/*
 * Shows an area's steadying plan as a card, with each non-blank field under its PLAN_LABELS
 * heading, or an invitation when there is no plan. The single button calls onEdit.
 */
package com.beltenix.pads.ui.life

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.beltenix.pads.data.db.SteadyingPlanEntity
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** Headings of the plan's three fields, shared with its editor. */
internal val PLAN_LABELS = listOf("When I notice", "What I can do", "Who I can talk to")

/** The area's steadying plan, or an invitation to make one. */
@Composable
internal fun SteadyingPlanCard(plan: SteadyingPlanEntity?, onEdit: () -> Unit) {
    val c = PadsTheme.colors
    PadsCard(padding = Space.s4) {
        Text("Steadying plan", style = MaterialTheme.typography.titleLarge, color = c.ink)
        if (plan == null) {
            Text(
                "Worked out on a calm day: the first signs that this area is slipping, one thing " +
                    "that helps, and who you can talk to.",
                style = MaterialTheme.typography.bodyMedium,
                color = c.inkMuted,
            )
        } else {
            // zip pairs the labels with notice, action and talkTo by position, the same order
            // PlanSheet uses for its fields.
            PLAN_LABELS.zip(listOf(plan.notice, plan.action, plan.talkTo)).forEach { (label, text) ->
                if (text.isNotBlank()) LabelledLine(label, text)
            }
        }
        // The button text depends only on whether a plan exists.
        QuietButton(if (plan == null) "Make a plan" else "Edit", onEdit)
    }
}

/** A small muted heading over a line of text. */
@Composable
internal fun LabelledLine(label: String, text: String) {
    // Emits two Text calls with no wrapper, so they stack in whatever column the caller provides.
    val c = PadsTheme.colors
    Text(label, style = MaterialTheme.typography.labelMedium, color = c.inkMuted)
    Text(text, style = MaterialTheme.typography.bodyLarge, color = c.ink)
}
