/*
 * Deletes the task, then closes the sheet and confirms with a toast once deletion returns.
 */
package com.beltenix.pads.ui.plan

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.TaskEntity

internal suspend fun deleteTaskAndClose(
    container: AppContainer,
    task: TaskEntity,
    onDismiss: () -> Unit,
    toast: (String) -> Unit
) {
    container.plan.deleteTask(task)
    onDismiss(); toast("Deleted")
}
