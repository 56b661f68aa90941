/*
 * Saves a habit from the current values of five Compose state holders, along with the given area
 * and the existing entity or null, then calls onDismiss and shows a toast.
 */
package com.beltenix.pads.ui.life

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.domain.HabitSchedule
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.ScheduleType
import java.time.DayOfWeek

class HabitSaveAction(
    private val container: AppContainer,
    private val habit: HabitEntity?,
    private val area: LifeArea,
    private val onDismiss: () -> Unit,
    private val toast: (String) -> Unit,
    private val nameState: MutableState<String>,
    private val typeState: MutableState<ScheduleType>,
    private val daysState: MutableState<Set<DayOfWeek>>,
    private val timesState: MutableState<Int>,
    private val cueState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Each state's value is read when invoke runs, not when the action is built, and the
        // chosen days are packed by HabitSchedule.maskOf before being passed.
        container.life.saveHabit(
            habit,
            area,
            nameState.value,
            typeState.value,
            HabitSchedule.maskOf(daysState.value),
            timesState.value,
            cueState.value,
        )
        // Runs only after saveHabit returns without throwing.
        onDismiss()
        toast("Saved privately")
    }
}
