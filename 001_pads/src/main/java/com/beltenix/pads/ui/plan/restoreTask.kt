/*
 * Sets the task's state to NEXT, then shows a "Restored" toast.
 */
package com.beltenix.pads.ui.plan

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.domain.TaskState

internal suspend fun restoreTask(container: AppContainer, task: TaskEntity, toast: (String) -> Unit) {
    container.plan.setState(task, TaskState.NEXT)
    toast("Restored")
}
