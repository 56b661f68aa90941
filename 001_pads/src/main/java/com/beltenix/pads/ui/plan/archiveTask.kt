/*
 * Archives the task first, then closes the sheet and shows the toast.
 */
package com.beltenix.pads.ui.plan

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.domain.TaskState

internal suspend fun archiveTask(
    container: AppContainer,
    task: TaskEntity,
    onDismiss: () -> Unit,
    toast: (String) -> Unit
) {
    container.plan.setState(task, TaskState.ARCHIVED)
    // These run only if setState returns without throwing.
    onDismiss(); toast("Archived. You can restore it any time.")
}
