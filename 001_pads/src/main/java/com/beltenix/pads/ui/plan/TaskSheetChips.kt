/*
 * Renders due-date chips for a task sheet: three fixed offsets from today, plus a "No date" chip.
 * A chip is highlighted when it matches the task's current due date.
 */
package com.beltenix.pads.ui.plan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.ui.components.PadsChip
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TaskSheetChips(
    today: LocalDate,
    due: LocalDate?,
    scope: CoroutineScope,
    container: AppContainer,
    task: TaskEntity,
    titleState: MutableState<String>
) {
    // Offsets are counted from today, so "Next week" is today plus 7 days. A due date 8 days out
    // highlights none of these three. The remember key includes d, so each chip keeps its click
    // lambda until its date changes.
    listOf(
        "Today" to today,
        "Tomorrow" to today.plusDays(1),
        "Next week" to today.plusDays(7),
    ).forEach { (label, d) ->
        PadsChip(
            label,
            selected = due == d,
            onClick = remember(
                scope,
                container,
                task,
                titleState,
                d
            ) { { scope.launch { setTaskDueDate(container, task, d, titleState) } } })
    }
    // Highlighted only when due is null, so it can never be highlighted together with a dated
    // chip.
    PadsChip(
        "No date",
        selected = due == null,
        onClick = remember(scope, container, task, titleState) {
            {
                scope.launch {
                    // Saves the current title and clears the due date
                    container.plan.updateTask(task.copy(title = titleState.value, dueDay = null))
                }
            }
        })
}
