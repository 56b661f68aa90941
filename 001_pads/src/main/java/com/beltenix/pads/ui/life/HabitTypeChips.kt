/*
 * Shows one chip per ScheduleType, labelled with its label, and writes the tapped type into the
 * shared state so exactly one chip is selected.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beltenix.pads.domain.ScheduleType
import com.beltenix.pads.ui.components.PadsChip

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.HabitTypeChips(typeState: MutableState<ScheduleType>) {
    // Chips appear in enum declaration order.
    for (t in ScheduleType.entries) {
        PadsChip(
            label = t.label,
            selected = typeState.value == t,
            onClick = { typeState.value = t },
        )
    }
}
