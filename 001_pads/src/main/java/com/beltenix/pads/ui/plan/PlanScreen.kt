/*
 * Shows the plan as one lazy list whose items depend on the selected tab. The tasks tab shows task
 * cards per board state and then the archived tasks, the weights tab shows the weights list, and
 * the upcoming tab shows open dated tasks grouped by due day. Tasks and weights come from
 * PlanViewModel as collected state. Row taps set openTask or openWeight, and the matching sheet is
 * composed after the list while that id is still present in the latest list. Writes go through
 * helpers launched in one remembered scope that the sheets share. Whether a task is in today's
 * three comes from comparing its threeDay with today's key.
 */
package com.beltenix.pads.ui.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextDecoration
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.domain.Impact
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.TaskState
import com.beltenix.pads.domain.WeightStatus
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.padsViewModel
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Plan: the task board by state with the archived tasks under it, what's on my mind, and the
 * tasks coming up by due day. [tab] names the tab to open with (a [PlanTab] name).
 */
@Composable
fun PlanScreen(actions: AppActions, tab: String?) {
    // padsViewModel is given a factory lambda that builds PlanViewModel from its argument. tasks,
    // weights and toggle all come from this one instance.
    val vm = padsViewModel { PlanViewModel(it) }
    val container = appContainer()
    val colors = PadsTheme.colors
    // Sheets launch here rather than in their own scope, which ends as soon as a sheet closes.
    val scope = rememberCoroutineScope()
    // No initial value is passed, so these are StateFlows, and the first frame already shows their
    // current values.
    val tasks = vm.tasks.collectAsState()
    val weights = vm.weights.collectAsState()
    // Keyed on the route's tab, so "plan?tab=WEIGHTS" opens that tab even when Plan is open.
    val current = remember(tab) { mutableStateOf(PlanTab.entries.firstOrNull { it.name == tab } ?: PlanTab.TASKS) }
    // Holds the id of the task whose sheet is open, or null for none. It isn't keyed, so it
    // survives tab switches.
    val openTask = remember { mutableStateOf<Long?>(null) }
    // Holds the id of the weight whose sheet is open, or null for none, in the same way.
    val openWeight = remember { mutableStateOf<Long?>(null) }
    // Read on every composition, so the date and its key move on only when the screen recomposes.
    val today = LocalDays.today()
    val todayKey = LocalDays.key(today)

    // Declared as a ColumnScope extension so it can be called inside a card's content. Each row
    // computes inThree from the task's threeDay and today's key. The star hands that current value
    // to toggleThree, launched in the shared scope, along with the toast.
    @Composable
    fun ColumnScope.Rows(list: List<TaskEntity>) = list.forEach { t ->
        val inThree = t.threeDay == todayKey
        TaskRow(
            t, today, inThree,
            onDone = { vm.toggle(t) },
            onStar = { scope.launch { toggleThree(container, t, inThree, actions.toast) } },
            onOpen = { openTask.value = t.id },
        )
    }

    // Items are added per tab by the when below. The heading and the tab row come first on every
    // tab.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
        item { Text("Plan", style = MaterialTheme.typography.headlineSmall, color = colors.ink) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
                // Choosing a chip only changes local state and leaves the route's tab argument as
                // it was. A later change of that argument resets the selection through the
                // remember key above.
                PlanTab.entries.forEach { t -> PadsChip(t.label, current.value == t, { current.value = t }) }
                Spacer(Modifier.weight(1f))
                // Both add buttons show on every tab and open the add flow through actions.add for
                // a task or a weight.
                SecondaryButton("Task", { actions.add(AddType.TASK) }, leading = Icons.Rounded.Add)
                SecondaryButton("Weight", { actions.add(AddType.WEIGHT) }, leading = Icons.Rounded.Add)
            }
        }
        when (current.value) {
            PlanTab.TASKS -> {
                // Shows one card per state, in TaskState.board order, and skips states with no
                // tasks. The list is filtered once per board state, and a task's card follows
                // whatever TaskState.from maps its stored state to.
                TaskState.board.forEach { s ->
                    val inState = tasks.value.filter { TaskState.from(it.state) == s }
                    if (inState.isNotEmpty()) item {
                        PadsCard {
                            Text(s.label, style = MaterialTheme.typography.titleLarge, color = colors.ink)
                            Rows(inState)
                        }
                    }
                }
                // Archived tasks get plain rows with Restore instead of TaskRow. From here they
                // have no checkbox, no star and no sheet.
                val archived = tasks.value.filter { TaskState.from(it.state) == TaskState.ARCHIVED }
                if (archived.isNotEmpty()) item {
                    PadsCard {
                        Text("Archived", style = MaterialTheme.typography.titleLarge, color = colors.ink)
                        archived.forEach { t ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(t.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = colors.inkMuted)
                                QuietButton("Restore", { scope.launch { restoreTask(container, t, actions.toast) } })
                            }
                        }
                    }
                }
                // The hint needs the whole list to be empty. When there are only archived tasks,
                // the archived card shows instead.
                if (tasks.value.isEmpty()) item { Hint("No tasks yet. Add one when something needs doing.") }
            }
            PlanTab.WEIGHTS -> {
                // The store lists resolved weights last.
                if (weights.value.isNotEmpty()) item {
                    PadsCard {
                        weights.value.forEach { w ->
                            ChoiceRow(
                                w.title, { openWeight.value = w.id },
                                supporting = "${Impact.from(w.impact).label} · ${WeightStatus.from(w.status).label}",
                            )
                        }
                    }
                } else item { Hint("Nothing on your mind here yet. Add a weight to set it down.") }
            }
            PlanTab.UPCOMING -> {
                // upcoming keeps only tasks that have a due day and aren't DONE or ARCHIVED, so
                // past due days stay in. It sorts them by the stored dueDay key string, then
                // groups them by relative label. groupBy keeps first-seen order, so cards follow
                // that sorted order, and tasks that share a label land in one card.
                val byDay = upcoming(tasks.value, today)
                byDay.forEach { (label, list) ->
                    item {
                        PadsCard {
                            Text(label, style = MaterialTheme.typography.titleLarge, color = colors.ink)
                            Rows(list)
                        }
                    }
                }
                // The map is empty when no open task has a due day, including when every dated
                // task is done or archived.
                if (byDay.isEmpty()) item { Hint("Nothing with a date yet.") }
            }
        }
    }

    // The sheets sit after the list and look up their row by id in the latest list on each
    // composition. A sheet therefore shows fresh data after each write and stops being drawn once
    // its row is gone, for example after a delete.
    tasks.value.firstOrNull { it.id == openTask.value }?.let { t ->
        TaskSheet(t, container, scope, onDismiss = { openTask.value = null }, toast = actions.toast)
    }
    // WeightSheet gets the whole actions object rather than only the toast, because its talk
    // button calls actions.talk.
    weights.value.firstOrNull { it.id == openWeight.value }?.let { w ->
        WeightSheet(w, container, scope, onDismiss = { openWeight.value = null }, actions = actions)
    }
}

/** A task: its done box, title and due day, and the star that puts it in today's three. */
@Composable
private fun TaskRow(
    t: TaskEntity,
    today: LocalDate,
    inThree: Boolean,
    onDone: () -> Unit,
    onStar: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = PadsTheme.colors
    // Done is read from the stored state, so the box shows the row's state rather than a local
    // toggle.
    val done = TaskState.from(t.state) == TaskState.DONE
    Row(
        Modifier.fillMaxWidth().clip(MaterialTheme.shapes.small).clickable(onClick = onOpen),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new checked value is ignored. onDone calls vm.toggle with the row, and the box
        // changes when the list emits again.
        Checkbox(done, { onDone() }, colors = CheckboxDefaults.colors(checkedColor = colors.primary))
        Column(Modifier.weight(1f)) {
            Text(
                t.title, style = MaterialTheme.typography.bodyLarge,
                color = if (done) colors.inkMuted else colors.ink,
                textDecoration = if (done) TextDecoration.LineThrough else null,
            )
            // Only tasks with a due day get a second line, labelled relative to today.
            t.dueDay?.let {
                Text(LocalDays.relativeLabel(LocalDays.parse(it), today), style = MaterialTheme.typography.bodySmall, color = colors.inkMuted)
            }
        }
        // The star's icon and its content description both follow inThree.
        IconButton(onStar) {
            Icon(
                if (inThree) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                contentDescription = if (inThree) "In today's three" else "Add to today's three",
                tint = colors.primary,
            )
        }
    }
}

/** Open tasks with a due day, soonest first, grouped under "Today", "Tomorrow" or the day's label. */
internal fun upcoming(tasks: List<TaskEntity>, today: LocalDate): Map<String, List<TaskEntity>> = tasks
    .filter { it.dueDay != null && TaskState.from(it.state) !in listOf(TaskState.DONE, TaskState.ARCHIVED) }
    .sortedBy { it.dueDay }
    .groupBy { LocalDays.relativeLabel(LocalDays.parse(it.dueDay!!), today) }

/**
 * Muted body text used for every empty state on this screen.
 */
@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = PadsTheme.colors.inkMuted)
}
