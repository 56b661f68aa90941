/*
 * Lists the area's habits in the card's column. Each row shows the name, a line with the schedule
 * and cue, a week of dots and today's state chip. A tap on the row puts the habit into editHabit,
 * a state owned by the caller. The chip instead passes the whole HabitUi to the view model's
 * cycle. WeekStrip draws the dots from h.week.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.domain.HabitDayState
import com.beltenix.pads.ui.HabitUi
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/**
 * The area's habits: a tap on a row edits the habit; today's chip steps it through not logged,
 * done and skipped. The chip is muted on days the habit isn't scheduled.
 */
@Composable
internal fun ColumnScope.HabitsCardContent(
    myHabits: List<HabitUi>,
    vm: LifeViewModel,
    editHabit: MutableState<HabitEntity?>,
) {
    val c = PadsTheme.colors
    Text("Habits", style = MaterialTheme.typography.titleLarge, color = c.ink)
    // With no habits, only the heading and this hint show.
    if (myHabits.isEmpty()) {
        Text("Small and regular beats big and rare.", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
    }
    myHabits.forEach { h ->
        Row(
            Modifier.fillMaxWidth().clip(MaterialTheme.shapes.small).clickable { editHabit.value = h.habit }
                .padding(vertical = Space.s1),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                Text(h.habit.name, style = MaterialTheme.typography.titleSmall, color = c.ink)
                // Blank parts are dropped before joining. A habit with no cue shows just its
                // schedule, with no stray separator.
                Text(
                    listOf(h.scheduleLabel, h.habit.cue).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = c.inkMuted,
                )
                WeekStrip(h.week)
            }
            // The chip counts as selected once today is logged as done or skipped.
            PadsChip(
                label = h.today.label,
                selected = h.today != HabitDayState.NOT_LOGGED,
                onClick = { vm.cycle(h) },
                modifier = if (h.scheduledToday) Modifier else Modifier.alpha(0.5f),
            )
        }
    }
}

/** Monday to Sunday as dots: done, skipped, not logged, and days still to come (null). */
@Composable
private fun WeekStrip(week: List<HabitDayState?>) {
    val c = PadsTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s1)) {
        week.forEach { s ->
            val fill = when (s) {
                HabitDayState.DONE -> c.primary
                HabitDayState.SKIPPED -> c.sand
                HabitDayState.NOT_LOGGED -> c.lineStrong
                null -> c.surfaceSunken
            }
            // Each day is a circle of size Space.s3.
            Box(Modifier.size(Space.s3).clip(CircleShape).background(fill))
        }
    }
}
