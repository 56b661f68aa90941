/*
 * Flips the task's membership in the three; a false result from setInThree shows the limit
 * message.
 */
package com.beltenix.pads.ui.plan

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.TaskEntity

internal suspend fun toggleThree(container: AppContainer, task: TaskEntity, inThree: Boolean, toast: (String) -> Unit) {
    // inThree is the current flag, so true requests removal.
    val ok = container.plan.setInThree(task, !inThree)
    if (!ok) toast("Three is plenty. Remove one first.")
}
