package com.beltenix.pads.ui.plan

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.domain.LocalDays
import java.time.LocalDate

internal suspend fun setTaskDueDate(
    container: AppContainer,
    task: TaskEntity,
    day: LocalDate,
    titleState: MutableState<String>
) {
    // Saves the title being edited along with the new due day.
    container.plan.updateTask(task.copy(title = titleState.value, dueDay = LocalDays.key(day)))
}
