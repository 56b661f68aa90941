/*
 * Renders the habits section of a lazy list as a card padded by Space.s4, handing the habit list,
 * view model and shared edit-target state unchanged to HabitsCardContent.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.ui.HabitUi
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.theme.Space

internal class HabitsCardItem(
    private val myHabits: List<HabitUi>,
    private val vm: LifeViewModel,
    private val editHabit: MutableState<HabitEntity?>,
) {
    /**
     * As an extension on LazyItemScope without the operator modifier, it must be called by name
     * with a LazyItemScope receiver in scope.
     */
    @Composable
    fun LazyItemScope.invoke() {
        PadsCard(padding = Space.s4) {
            HabitsCardContent(
                myHabits = myHabits,
                vm = vm,
                editHabit = editHabit,
            )
        }
    }

}
