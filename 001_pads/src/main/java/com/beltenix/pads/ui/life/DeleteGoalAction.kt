/*
 * Deletes the goal through container.life, then dismisses and toasts only after that suspending
 * call returns.
 */
package com.beltenix.pads.ui.life

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.GoalEntity

internal suspend fun deleteGoalAction(
    container: AppContainer,
    goal: GoalEntity,
    onDismiss: () -> Unit,
    toast: (String) -> Unit,
) {
    container.life.deleteGoal(goal)
    onDismiss()
    toast("Deleted")
}
