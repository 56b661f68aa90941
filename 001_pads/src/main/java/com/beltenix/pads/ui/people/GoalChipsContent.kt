/*
 * Draws one chip per goal, selected when its title is in chosenGoals; tapping it toggles that
 * title and writes the joined result into goalsText.
 */
package com.beltenix.pads.ui.people

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.beltenix.pads.data.db.GoalEntity
import com.beltenix.pads.domain.CatchUp
import com.beltenix.pads.ui.components.PadsChip

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.GoalChipsContent(goals: State<List<GoalEntity>>, chosenGoals: Set<String>, goalsText: MutableState<String>) {
    for (g in goals.value) {
        // The click lambda is keyed on chosenGoals too, so each tap toggles against the current
        // set rather than a stale one.
        PadsChip(g.title, chosenGoals.contains(g.title), remember(goalsText, chosenGoals, g) {
            { goalsText.value = CatchUp.joinLines((if (chosenGoals.contains(g.title)) chosenGoals - g.title else chosenGoals + g.title).toList()) }
        })
    }
}
