/*
 * Bottom-sheet editors for one life area: goals, habits, free-text notes, the steadying plan and
 * the monthly money picture. Each sheet keeps its draft in Compose state, and only a Save or
 * Delete button sends that draft to the container's stores, inside a coroutine launched in the
 * caller's scope. The plan and money sheets close and show a toast only after the store call
 * returns, in the same coroutine. The money and plan editors take their field headings by position
 * from MONEY_LABELS and PLAN_LABELS, the same lists their cards use.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.AreaNoteEntity
import com.beltenix.pads.data.db.GoalEntity
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.data.db.MoneyPictureEntity
import com.beltenix.pads.data.db.SteadyingPlanEntity
import com.beltenix.pads.data.sharing.ShareType
import com.beltenix.pads.domain.GoalHorizon
import com.beltenix.pads.domain.GoalStatus
import com.beltenix.pads.domain.GoalTemplate
import com.beltenix.pads.domain.GoalTemplates
import com.beltenix.pads.domain.HabitSchedule
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.MoneyMonths
import com.beltenix.pads.domain.ScheduleType
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.sharing.ShareButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Area screen's sheets. Each runs its work in the screen's [CoroutineScope], so a save
 * outlives the sheet it closes.
 */

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GoalSheet(
    container: AppContainer,
    scope: CoroutineScope,
    area: LifeArea,
    goal: GoalEntity?,
    toast: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = PadsTheme.colors
    // Every draft field here is remembered with goal as the key. Opening the sheet on another
    // goal, or moving between a goal and null, rebuilds the fields from that record, and a new
    // goal starts with empty text.
    val title = remember(goal) { mutableStateOf(goal?.title.orEmpty()) }
    val why = remember(goal) { mutableStateOf(goal?.why.orEmpty()) }
    // GoalStatus.from and GoalHorizon.from also receive null when the goal is new.
    val status = remember(goal) { mutableStateOf(GoalStatus.from(goal?.status)) }
    val horizon = remember(goal) { mutableStateOf(GoalHorizon.from(goal?.horizon)) }
    // No idea is picked when the sheet opens. The two check boxes below only appear once an idea
    // is picked, and both start ticked.
    val idea = remember(goal) { mutableStateOf<GoalTemplate?>(null) }
    val addFirstStep = remember(goal) { mutableStateOf(true) }
    val addHabit = remember(goal) { mutableStateOf(true) }
    PadsSheet(if (goal == null) "New goal" else "Edit goal", onDismiss) {
        // Ideas are offered only for a new goal; picking one fills the title and the why.
        if (goal == null) {
            Text("Ideas to start from", style = MaterialTheme.typography.labelLarge, color = c.inkMuted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Each template for this area becomes a chip. A chip counts as selected when it
                // equals the picked idea.
                GoalTemplates.forArea(area).forEach { t ->
                    PadsChip(t.title, idea.value == t, {
                        // Picking a template overwrites anything already typed in the title and
                        // the why. Picking a different one overwrites them again, and earlier text
                        // is not kept.
                        idea.value = t
                        title.value = t.title
                        why.value = t.why
                    })
                }
            }
        }
        PadsField(title, "Goal", singleLine = true)
        PadsField(why, "Why it matters to me")
        Text("Status", style = MaterialTheme.typography.labelLarge, color = c.inkMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            // There is one chip per status. A tap only ever sets the status and never clears it,
            // so exactly one chip stays selected.
            GoalStatus.entries.forEach { s -> PadsChip(s.label, status.value == s, { status.value = s }) }
        }
        Text("When", style = MaterialTheme.typography.labelLarge, color = c.inkMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            // A second tap on the chosen horizon leaves the goal without one.
            GoalHorizon.choices.forEach { h ->
                PadsChip(h.label, horizon.value == h, { horizon.value = if (horizon.value == h) GoalHorizon.NONE else h })
            }
        }
        // The first-step row shows for any picked idea, but the habit row only shows when the
        // template has a firstHabit. The tick states stay set even while a row is hidden.
        idea.value?.let { t ->
            CheckRow(addFirstStep, "Add the first step to My Plan: ${t.firstStep}")
            t.firstHabit?.let { CheckRow(addHabit, "Start the habit: $it") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            PrimaryButton("Save", {
                scope.launch {
                    // The drafts are passed as the state holders themselves, together with the
                    // picked idea and both tick states. The sheet never reads their values before
                    // the call.
                    saveGoalAction(container, goal, area, idea.value, onDismiss, toast, title, why, status, horizon, addFirstStep, addHabit)
                }
            }, enabled = title.value.isNotBlank())
            // Delete is offered only for a goal that already exists.
            if (goal != null) QuietButton("Delete", { scope.launch { deleteGoalAction(container, goal, onDismiss, toast) } })
        }
        // Sharing needs the stored goal's id, so it appears only when editing.
        if (goal != null) ShareButton(ShareType.GOAL, goal.id, goal.title, toast)
    }
}

/**
 * A full-width row that flips a boolean from either a tap on the row or the box itself, so the
 * whole text is a tap target.
 */
@Composable
private fun CheckRow(state: MutableState<Boolean>, text: String) {
    Row(
        Modifier.fillMaxWidth().clickable { state.value = !state.value },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(state.value, { state.value = it })
        Text(text, style = MaterialTheme.typography.bodyMedium, color = PadsTheme.colors.ink)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HabitSheet(
    container: AppContainer,
    scope: CoroutineScope,
    area: LifeArea,
    habit: HabitEntity?,
    toast: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = PadsTheme.colors
    val name = remember(habit) { mutableStateOf(habit?.name.orEmpty()) }
    val type = remember(habit) { mutableStateOf(ScheduleType.from(habit?.scheduleType)) }
    // The stored weekdays are one Int. HabitSchedule.daysOf expands it into a set of days for the
    // chips, and a new habit passes 0.
    val days = remember(habit) { mutableStateOf(HabitSchedule.daysOf(habit?.weekdays ?: 0).toSet()) }
    // A new habit starts at one time a week.
    val times = remember(habit) { mutableStateOf(habit?.timesPerWeek ?: 1) }
    val cue = remember(habit) { mutableStateOf(habit?.cue.orEmpty()) }
    PadsSheet(if (habit == null) "New habit" else "Edit habit", onDismiss) {
        PadsField(name, "Habit", placeholder = area.exampleHabit, singleLine = true)
        Text("How often", style = MaterialTheme.typography.labelLarge, color = c.inkMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) { HabitTypeChips(type) }
        // Only the chips for the chosen schedule type show. The days and times drafts are kept
        // when the type changes, so switching back shows the earlier picks.
        if (type.value == ScheduleType.WEEKDAYS) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) { HabitDayChips(days) }
        }
        if (type.value == ScheduleType.TIMES_PER_WEEK) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) { HabitTimesChips(times) }
        }
        PadsField(cue, "Cue", placeholder = "After breakfast", singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            PrimaryButton("Save", {
                // The save action is built from the current state holders and invoked at once
                // inside the launched coroutine.
                scope.launch { HabitSaveAction(container, habit, area, onDismiss, toast, name, type, days, times, cue)() }
            }, enabled = name.value.isNotBlank())
            // Delete appears only when an existing habit is being edited.
            if (habit != null) QuietButton("Delete", { scope.launch { HabitDeleteAction(container, habit, onDismiss, toast)() } })
        }
        if (habit != null) ShareButton(ShareType.HABIT, habit.id, habit.name, toast)
    }
}

/** A writer for one line of text: a new note on the area, or an answer to a reflection prompt. */
@Composable
internal fun WriteSheet(title: String, label: String, onSave: suspend (String) -> Unit, scope: CoroutineScope, onDismiss: () -> Unit) {
    // The text has no key, so it lives only as long as this sheet stays in composition.
    val text = remember { mutableStateOf("") }
    PadsSheet(title, onDismiss) {
        PadsField(text, label)
        // Save hands the text to onSave unchanged. This sheet never calls onDismiss itself, so
        // closing and any message are left to onSave.
        PrimaryButton("Save", { scope.launch { onSave(text.value) } }, enabled = text.value.isNotBlank())
    }
}

@Composable
internal fun NotesSheet(notes: List<AreaNoteEntity>, container: AppContainer, scope: CoroutineScope, onDismiss: () -> Unit) {
    val c = PadsTheme.colors
    PadsSheet("Notes", onDismiss) {
        notes.forEach { n ->
            Column {
                // Each note's createdAt is reduced to a day and shown as a short label above the
                // text.
                Text(LocalDays.shortLabel(LocalDays.dayOf(n.createdAt)), style = MaterialTheme.typography.labelMedium, color = c.inkMuted)
                Text(n.text, style = MaterialTheme.typography.bodyLarge, color = c.ink)
                // Delete runs at once with no confirmation. The list only changes once the caller
                // passes new notes.
                QuietButton("Delete", { scope.launch { container.life.deleteNote(n.id) } }, compact = true)
            }
        }
    }
}

@Composable
internal fun PlanSheet(
    container: AppContainer,
    scope: CoroutineScope,
    area: LifeArea,
    plan: SteadyingPlanEntity?,
    toast: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike the goal and habit sheets, these states have no key. They take the plan's text only
    // when the sheet first enters composition.
    val notice = remember { mutableStateOf(plan?.notice.orEmpty()) }
    val action = remember { mutableStateOf(plan?.action.orEmpty()) }
    val talkTo = remember { mutableStateOf(plan?.talkTo.orEmpty()) }
    PadsSheet("Steadying plan", onDismiss) {
        // The labels come from PLAN_LABELS by index, in the same order the card pairs them with
        // notice, action and talkTo.
        PadsField(notice, PLAN_LABELS[0])
        PadsField(action, PLAN_LABELS[1])
        PadsField(talkTo, PLAN_LABELS[2])
        // Save stays enabled even when every field is blank, which lets an all-blank save reach
        // the store.
        PrimaryButton("Save", {
            scope.launch {
                // All three left blank removes the plan.
                container.life.saveSteadyingPlan(area, notice.value, action.value, talkTo.value)
                // The sheet closes and the toast shows only after the save returns.
                onDismiss()
                toast("Saved privately")
            }
        })
    }
}

@Composable
internal fun MoneySheet(
    container: AppContainer,
    scope: CoroutineScope,
    monthKey: String,
    entry: MoneyPictureEntity?,
    toast: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed by monthKey, this holds one mutable state per field. The states are filled from the
    // entry's fields in MONEY_LABELS order, or with five empty strings when there is no entry. The
    // entry is not a key, so a changed entry for the same month doesn't refill an open sheet.
    val fields = remember(monthKey) { (entry?.fields() ?: List(MONEY_LABELS.size) { "" }).map { mutableStateOf(it) } }
    // The sheet title is the month's label.
    PadsSheet(MoneyMonths.label(monthKey), onDismiss) {
        // fields[i] is edited under MONEY_LABELS[i], so the two lists must keep the same length
        // and order.
        MONEY_LABELS.forEachIndexed { i, label -> PadsField(fields[i], label) }
        PrimaryButton("Save", {
            scope.launch {
                // The values are read by position, from v[0] for coming in through v[4] for the
                // next step, matching fields().
                val v = fields.map { it.value }
                // All five left blank clears the month.
                container.tools.saveMoney(monthKey, v[0], v[1], v[2], v[3], v[4])
                onDismiss()
                toast("Saved privately")
            }
        })
    }
}

@Composable
internal fun MoneyHistorySheet(
    earlier: List<MoneyPictureEntity>,
    container: AppContainer,
    scope: CoroutineScope,
    onEdit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = PadsTheme.colors
    PadsSheet("Earlier months", onDismiss) {
        earlier.forEach { m ->
            Column {
                // Each earlier month shows only its non-blank fields under their headings. A month
                // with every field blank shows just its title and buttons.
                Text(MoneyMonths.label(m.monthKey), style = MaterialTheme.typography.titleSmall, color = c.ink)
                MONEY_LABELS.zip(m.fields()).forEach { (label, text) ->
                    if (text.isNotBlank()) Text("$label: $text", style = MaterialTheme.typography.bodyMedium, color = c.ink)
                }
                Row {
                    // Edit only hands back the month key, so opening an editor for it is up to
                    // onEdit.
                    QuietButton("Edit", { onEdit(m.monthKey) }, compact = true)
                    // Delete runs at once, with no confirmation.
                    QuietButton("Delete", { scope.launch { container.tools.deleteMoney(m) } }, compact = true)
                }
            }
        }
    }
}
