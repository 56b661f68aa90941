/*
 * Renders one LifeArea as a lazy list of cards and drives every editing sheet from flags held in
 * this composable. Goals and habits come from LifeViewModel and are filtered to the area here.
 * Notes, reflections and the steadying plan are flows from container.life keyed on the area, and
 * money comes from container.tools. Buttons only set a flag or an entity; after the list, each set
 * flag shows its sheet, and that sheet's closing lambda clears it again.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltenix.pads.data.db.GoalEntity
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.domain.GoalHorizon
import com.beltenix.pads.domain.GoalStatus
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.MoneyMonths
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.padsViewModel
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

/**
 * One life area: where things stand, goals, habits, reflections, a steadying plan and, on
 * Livelihood, the money picture.
 */
@Composable
fun AreaScreen(area: LifeArea, actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    val vm = padsViewModel { LifeViewModel(it) }
    val goals = vm.goals.collectAsState()
    val habits = vm.habits.collectAsState()
    // Remembered with area as the key, so moving to another area builds new flows. The money flow
    // does not depend on the area and is remembered once.
    val notes = remember(area) { container.life.notes(area) }.collectAsState(emptyList())
    val reflections = remember(area) { container.life.reflections(area) }.collectAsState(emptyList())
    val plan = remember(area) { container.life.steadyingPlan(area) }.collectAsState(null)
    val money = remember { container.tools.money }.collectAsState(emptyList())
    // Recomputed on each composition from today's date. The same key marks the current month for
    // the money card and is filtered out of the history.
    val thisMonth = MoneyMonths.key(LocalDays.today())

    // Sheet flags: a true boolean or a non-null value opens the matching sheet below, and false or
    // null closes it.
    val writingNote = remember { mutableStateOf(false) }
    val showNotes = remember { mutableStateOf(false) }
    val addingGoal = remember { mutableStateOf(false) }
    val editGoal = remember { mutableStateOf<GoalEntity?>(null) }
    val addingHabit = remember { mutableStateOf(false) }
    val editHabit = remember { mutableStateOf<HabitEntity?>(null) }
    val prompt = remember { mutableStateOf<String?>(null) }
    val editingPlan = remember { mutableStateOf(false) }
    val editingMoney = remember { mutableStateOf<String?>(null) }
    val showMoneyHistory = remember { mutableStateOf(false) }

    // Goals are matched to the area through LifeArea.from on the stored category, and habits
    // through their area field.
    val myGoals = goals.value.filter { LifeArea.from(it.category) == area }
    val myHabits = habits.value.filter { it.area == area }

    ScreenFrame(area.title, actions.back) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                Text(area.summary, style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text(area.more, style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
            }
        }
        item { WhereThingsStandItem(notes, writingNote, showNotes).run { invoke() } }
        item {
            PadsCard(padding = Space.s4) {
                Text("Goals", style = MaterialTheme.typography.titleLarge, color = c.ink)
                // The supporting text joins the status and horizon labels with a middle dot and
                // drops any empty label, so a goal whose horizon label is empty shows only its
                // status.
                myGoals.forEach { g ->
                    ChoiceRow(
                        title = g.title,
                        onClick = { editGoal.value = g },
                        supporting = listOf(GoalStatus.from(g.status).label, GoalHorizon.from(g.horizon).label)
                            .filter { it.isNotEmpty() }.joinToString(" · "),
                    )
                }
                SecondaryButton("Add a goal", { addingGoal.value = true }, leading = Icons.Rounded.Add)
            }
        }
        item { with(HabitsCardItem(myHabits, vm, editHabit)) { invoke() } }
        item { SecondaryButton("Add a habit", { addingHabit.value = true }, leading = Icons.Rounded.Add) }
        item { Text("Reflections", style = MaterialTheme.typography.titleLarge, color = c.ink) }
        item { PromptChipsItem(area, prompt).run { invoke() } }
        // Rows are keyed by id so each reflection keeps its row identity as the list changes.
        // Delete removes by id on the screen's scope, and the row goes away when the reflections
        // flow emits without it.
        items(reflections.value, key = { it.id }) { r ->
            PadsCard(padding = Space.s4) {
                Text(r.prompt, style = MaterialTheme.typography.labelLarge, color = c.inkMuted)
                Text(r.text, style = MaterialTheme.typography.bodyLarge, color = c.ink)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        LocalDays.shortLabel(LocalDays.dayOf(r.createdAt)),
                        style = MaterialTheme.typography.bodySmall,
                        color = c.inkMuted,
                        modifier = Modifier.weight(1f),
                    )
                    QuietButton("Delete", { scope.launch { container.life.deleteReflection(r.id) } }, compact = true)
                }
            }
        }
        item { SteadyingPlanItem(plan, editingPlan).run { invoke() } }
        // The money card is added only for the Livelihood area.
        if (area == LifeArea.LIVELIHOOD) {
            item { MoneyItem(thisMonth, money, editingMoney, showMoneyHistory).run { invoke() } }
        }
    }

    if (writingNote.value) {
        // Saving adds the note, then closes the sheet and shows the toast. The trailing lambda
        // only clears the flag.
        WriteSheet("Where things stand", "How is it going?", { text ->
            container.life.addNote(area, text)
            writingNote.value = false
            actions.toast("Saved privately")
        }, scope) { writingNote.value = false }
    }
    if (showNotes.value) NotesSheet(notes.value, container, scope) { showNotes.value = false }
    // One sheet serves both add and edit: editGoal.value is null when adding, and closing clears
    // both flags.
    if (addingGoal.value || editGoal.value != null) {
        GoalSheet(container, scope, area, editGoal.value, actions.toast) {
            addingGoal.value = false
            editGoal.value = null
        }
    }
    if (addingHabit.value || editHabit.value != null) {
        HabitSheet(container, scope, area, editHabit.value, actions.toast) {
            addingHabit.value = false
            editHabit.value = null
        }
    }
    // A chosen prompt opens a write sheet titled with it, and the answer is stored as a reflection
    // under that prompt.
    prompt.value?.let { p ->
        WriteSheet(p, "Your answer", { text ->
            container.life.addReflection(area, p, text)
            prompt.value = null
            actions.toast("Saved privately")
        }, scope) { prompt.value = null }
    }
    if (editingPlan.value) PlanSheet(container, scope, area, plan.value, actions.toast) { editingPlan.value = false }
    // MoneySheet gets the saved entry for that month key, or null when there is none yet.
    editingMoney.value?.let { key ->
        MoneySheet(container, scope, key, money.value.firstOrNull { it.monthKey == key }, actions.toast) { editingMoney.value = null }
    }
    if (showMoneyHistory.value) {
        // The history lists every month except the current one. Choosing a month closes the
        // history and opens that month's sheet in its place.
        MoneyHistorySheet(money.value.filter { it.monthKey != thisMonth }, container, scope, { key ->
            showMoneyHistory.value = false
            editingMoney.value = key
        }) { showMoneyHistory.value = false }
    }
}
