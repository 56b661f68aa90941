/*
 * Shows a single-choice row of chips for a count from 1 to 6, storing the tapped number in the
 * caller's state.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beltenix.pads.ui.components.PadsChip

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.HabitTimesChips(timesState: MutableState<Int>) {
    // If the state holds a value outside 1..6, no chip is selected.
    for (n in 1..6) {
        PadsChip(
            label = n.toString(),
            selected = timesState.value == n,
            onClick = { timesState.value = n },
        )
    }
}
