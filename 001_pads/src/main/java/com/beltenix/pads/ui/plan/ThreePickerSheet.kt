/*
 * Shows the open tasks as a checklist and reads them straight from container.plan rather than
 * through a view model. Each tap launches toggleThreeFromPicker with the task's current flag and a
 * callback that shows the refusal toast. The checks update when the task flow emits again.
 */
package com.beltenix.pads.ui.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.TaskState
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.theme.PadsTheme
import kotlinx.coroutines.launch

/**
 * Picks today's three from the open tasks, for Home and Plan alike: a task is checked while it is
 * in today's three, and a fourth is refused with a toast.
 */
@Composable
internal fun ThreePickerSheet(onDismiss: () -> Unit, toast: (String) -> Unit) {
    val container = appContainer()
    val colors = PadsTheme.colors
    val scope = rememberCoroutineScope()
    // Keyed on container so the same flow is collected across recompositions. The list is empty
    // until the flow first emits.
    val tasks = remember(container) { container.plan.tasks }.collectAsState(emptyList())
    val todayKey = LocalDays.key(LocalDays.today())
    // Open means any state except DONE or ARCHIVED, the same rule that upcoming in PlanScreen
    // uses.
    val open = tasks.value.filter { TaskState.from(it.state) !in listOf(TaskState.DONE, TaskState.ARCHIVED) }
    PadsSheet("Pick today's three", onDismiss) {
        if (open.isEmpty()) {
            Text("No open tasks yet. Add one in Plan.", style = MaterialTheme.typography.bodyMedium, color = colors.inkMuted)
        }
        open.forEach { t ->
            val on = t.threeDay == todayKey
            // The trailing Unit makes this lambda a () -> Unit instead of () -> Job, so it can be
            // passed to clickable and called from the checkbox. The row and the box therefore do
            // the same thing.
            val pick = {
                scope.launch { toggleThreeFromPicker(container, t, on) { toast("Three is plenty. Remove one first.") } }
                Unit
            }
            Row(Modifier.fillMaxWidth().clickable(onClick = pick), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(on, { pick() }, colors = CheckboxDefaults.colors(checkedColor = colors.primary))
                Text(t.title, style = MaterialTheme.typography.bodyLarge, color = colors.ink)
            }
        }
        // Done only closes the sheet; each pick was already launched when it was tapped.
        PrimaryButton("Done", onDismiss)
    }
}
