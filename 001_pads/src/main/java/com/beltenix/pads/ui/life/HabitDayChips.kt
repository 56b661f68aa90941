/*
 * Renders one toggle chip per weekday inside the caller's flow row, reading and writing the set of
 * selected days that the caller holds.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beltenix.pads.domain.HabitSchedule
import com.beltenix.pads.ui.components.PadsChip
import java.time.DayOfWeek

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.HabitDayChips(daysState: MutableState<Set<DayOfWeek>>) {
    for (d in DayOfWeek.entries) {
        // Each tap stores a new set instead of mutating the old one, so the state write is
        // observed; e.g. {MONDAY} tapped on MONDAY becomes {}.
        PadsChip(
            label = HabitSchedule.short(d),
            selected = daysState.value.contains(d),
            onClick = {
                daysState.value =
                    if (daysState.value.contains(d)) daysState.value - d else daysState.value + d
            },
        )
    }
}
