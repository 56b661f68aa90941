/*
 * Saves a goal from the form's state, and for a new goal begun from a template idea can also add a
 * first task and a habit. It then dismisses and shows a toast that summarises what was done.
 */
package com.beltenix.pads.ui.life

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.GoalEntity
import com.beltenix.pads.domain.GoalHorizon
import com.beltenix.pads.domain.GoalStatus
import com.beltenix.pads.domain.GoalTemplate
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.ScheduleType

internal suspend fun saveGoalAction(
    container: AppContainer,
    goal: GoalEntity?,
    area: LifeArea,
    idea: GoalTemplate?,
    onDismiss: () -> Unit,
    toast: (String) -> Unit,
    titleState: MutableState<String>,
    whyState: MutableState<String>,
    statusState: MutableState<GoalStatus>,
    horizonState: MutableState<GoalHorizon>,
    addFirstStepState: MutableState<Boolean>,
    addHabitState: MutableState<Boolean>,
) {
    container.life.saveGoal(
        goal,
        area,
        titleState.value,
        whyState.value,
        statusState.value,
        horizonState.value,
    )
    // Collects phrases for the toast; with both extras the toast reads "Saved privately, first
    // step added to My Plan and habit started".
    val extras = mutableListOf<String>()
    // Only a new goal started from an idea can also seed a first step and a habit.
    if (goal == null && idea != null) {
        if (addFirstStepState.value) {
            container.plan.addTask(idea.firstStep, false)
            extras.add("first step added to My Plan")
        }
        val ideaHabit = idea.firstHabit
        // The habit option is ignored when the idea has no firstHabit, even if it is checked.
        if (addHabitState.value && ideaHabit != null) {
            container.life.saveHabit(null, area, ideaHabit, ScheduleType.TIMES_PER_WEEK, 0, 3, "")
            extras.add("habit started")
        }
    }
    // Dismissal happens only after every save call succeeds; an exception skips both it and the
    // toast.
    onDismiss()
    toast(if (extras.isEmpty()) "Saved privately" else "Saved privately, " + extras.joinToString(" and "))
}
