/*
 * Draws the three card purely from the lists and callbacks passed in, keeping no state of its own.
 * Tasks beyond the first three are ignored, empty slots become pick rows, and each suggestion chip
 * hands its text to onAdd.
 */
package com.beltenix.pads.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextDecoration
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.domain.TaskState
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/**
 * Today's three: a row per picked task with a done box, "Pick from your tasks" in each empty
 * slot, and the anchors not yet picked as chips that add them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TodaysThreeCard(
    three: List<TaskEntity>,
    onDone: (TaskEntity) -> Unit,
    onPick: () -> Unit,
    suggestions: List<String>,
    onAdd: (String) -> Unit,
) {
    val colors = PadsTheme.colors
    PadsCard {
        Text("Today's three", style = MaterialTheme.typography.titleLarge, color = colors.ink)
        // take(3) drops any task past the third. Done is read by mapping the stored state through
        // TaskState.from, and a done task is drawn muted and struck through.
        three.take(3).forEach { t ->
            val done = TaskState.from(t.state) == TaskState.DONE
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox ignores the new checked value and only calls onDone, so the caller
                // decides what a tap does to the task.
                Checkbox(done, { onDone(t) }, colors = CheckboxDefaults.colors(checkedColor = colors.primary))
                Text(
                    t.title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (done) colors.inkMuted else colors.ink,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                )
            }
        }
        // This is the number of empty slots: one task gives two pick rows, and three or more give
        // none because of the cap at 3.
        repeat(3 - three.size.coerceAtMost(3)) {
            ChoiceRow("Pick from your tasks", onPick, leading = Icons.Rounded.Add)
        }
        // The heading and chip row are left out when there are no suggestions.
        if (suggestions.isNotEmpty()) {
            Text("From your anchors", style = MaterialTheme.typography.labelLarge, color = colors.inkMuted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                suggestions.forEach { s -> PadsChip(s, onClick = { onAdd(s) }) }
            }
        }
    }
}
