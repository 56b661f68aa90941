/*
 * Edits one stored task in a sheet: its title, due day, board state and today's-three flag, plus
 * archive, restore, delete and share. Everything shown except the title is derived from the task
 * on each composition, so it updates once the caller passes the re-read row. Each action is
 * launched in the caller's scope and writes through container.plan or one of the plan helpers.
 */
package com.beltenix.pads.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.data.sharing.ShareType
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.TaskState
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.sharing.ShareButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One task: its title, due day, place on the board and in today's three; archive or restore it,
 * or delete it. [task] is the stored row, so each action starts from its latest state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TaskSheet(
    task: TaskEntity,
    container: AppContainer,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    toast: (String) -> Unit,
) {
    val colors = PadsTheme.colors
    val today = LocalDays.today()
    // Keyed on the id, so the typed title survives the row being emitted again after other edits
    // in this sheet, and is reset only when another task opens.
    val title = remember(task.id) { mutableStateOf(task.title) }
    val state = TaskState.from(task.state)
    val inThree = task.threeDay == LocalDays.key(today)
    PadsSheet("Task", onDismiss) {
        PadsField(title, "Title", singleLine = true)
        Text("When", style = MaterialTheme.typography.titleSmall, color = colors.inkMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            // The due-day chips get the stored day parsed, or null when none is set, together with
            // the unsaved title state.
            TaskSheetChips(today, task.dueDay?.let(LocalDays::parse), scope, container, task, title)
        }
        // Archived tasks get no board or three controls; only the title, due day, Save, Restore,
        // Delete and Share remain for them.
        if (state != TaskState.ARCHIVED) {
            Text("On the board", style = MaterialTheme.typography.titleSmall, color = colors.inkMuted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                TaskState.board.forEach { s ->
                    PadsChip(s.label, state == s, { scope.launch { container.plan.setState(task, s) } })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("In today's three", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = colors.ink)
                // The switch's new value is ignored. toggleThree gets the current inThree, and the
                // switch follows the row once it is re-read.
                Switch(inThree, { scope.launch { toggleThree(container, task, inThree, toast) } })
            }
        }
        // Save writes a copy of the stored row with the new title and closes the sheet at once,
        // without waiting for the write. It is disabled while the title is blank.
        PrimaryButton("Save", {
            scope.launch { container.plan.updateTask(task.copy(title = title.value)) }
            onDismiss()
        }, enabled = title.value.isNotBlank())
        if (state == TaskState.ARCHIVED) {
            SecondaryButton("Restore", { scope.launch { restoreTask(container, task, toast) } })
        } else {
            SecondaryButton("Archive", { scope.launch { archiveTask(container, task, onDismiss, toast) } })
        }
        // Delete, like Archive, gets onDismiss and toast and runs in the caller's scope.
        QuietButton("Delete", { scope.launch { deleteTaskAndClose(container, task, onDismiss, toast) } })
        ShareButton(ShareType.TASK, task.id, task.title, toast)
    }
}
