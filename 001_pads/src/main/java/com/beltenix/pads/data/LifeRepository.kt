/*
 * Persists goals, habits and their daily entries, reflections, area notes and per-area plans
 * through the life DAO, and exposes reads as Flows. Enum values are stored by their name strings,
 * and that includes the area, which the area-filtered reads query by. The save methods insert or
 * update depending on whether an existing entity is passed in. Writes trim user text and stamp
 * times from now().
 */
package com.beltenix.pads.data

import com.beltenix.pads.data.db.AreaNoteEntity
import com.beltenix.pads.data.db.GoalEntity
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.data.db.HabitEntryEntity
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ReflectionEntity
import com.beltenix.pads.data.db.SteadyingPlanEntity
import com.beltenix.pads.domain.GoalHorizon
import com.beltenix.pads.domain.GoalStatus
import com.beltenix.pads.domain.HabitDayState
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.ScheduleType
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

/**
 * Everything-life persistence: goals, habits and their entries, the reflection bank,
 * area notes, and steadying plans.
 */
class LifeRepository(private val db: PadsDatabase) {

    /**
     * Both flows are obtained once, when the repository is constructed.
     */
    val goals: Flow<List<GoalEntity>> = db.life().observeGoals()
    val habits: Flow<List<HabitEntity>> = db.life().observeHabits()

    fun entriesSince(fromDay: String): Flow<List<HabitEntryEntity>> =
        db.life().observeEntriesSince(fromDay)

    /**
     * Filters by area.name, the same string that addReflection stores in category.
     */
    fun reflections(area: LifeArea): Flow<List<ReflectionEntity>> =
        db.life().observeReflections(area.name)

    fun notes(area: LifeArea): Flow<List<AreaNoteEntity>> = db.life().observeNotes(area.name)

    fun steadyingPlan(area: LifeArea): Flow<SteadyingPlanEntity?> =
        db.life().observePlan(area.name)

    // --- Goals ---

    suspend fun saveGoal(
        existing: GoalEntity?,
        area: LifeArea,
        title: String,
        why: String,
        status: GoalStatus,
        horizon: GoalHorizon,
    ) {
        // A null existing goal inserts a new row with createdAt and updatedAt from now().
        // Otherwise the copy keeps the existing id, category and createdAt and rewrites only the
        // edited fields, so the area argument is not applied on update.
        if (existing == null) {
            db.life().insertGoal(
                GoalEntity(category = area.name, title = title.trim(), why = why.trim(),
                    status = status.name, horizon = horizon.name,
                    createdAt = now(), updatedAt = now())
            )
        } else {
            db.life().updateGoal(
                existing.copy(title = title.trim(), why = why.trim(), status = status.name,
                    horizon = horizon.name, updatedAt = now())
            )
        }
    }

    suspend fun deleteGoal(goal: GoalEntity) {
        db.life().deleteGoal(goal)
    }

    // --- Habits ---

    suspend fun saveHabit(
        existing: HabitEntity?,
        area: LifeArea,
        name: String,
        type: ScheduleType,
        weekdays: Int,
        timesPerWeek: Int,
        cue: String,
    ) {
        // weekdays and timesPerWeek are both stored as given, whatever the schedule type.
        if (existing == null) {
            db.life().insertHabit(
                HabitEntity(category = area.name, name = name.trim(), scheduleType = type.name,
                    weekdays = weekdays, timesPerWeek = timesPerWeek,
                    cue = cue.trim(), createdDay = todayKey(), createdAt = now())
            )
        } else {
            // Area, createdDay and createdAt stay as in the existing habit. The area argument only
            // applies when creating.
            db.life().updateHabit(
                existing.copy(name = name.trim(), scheduleType = type.name, weekdays = weekdays,
                    timesPerWeek = timesPerWeek, cue = cue.trim())
            )
        }
    }

    suspend fun deleteHabit(habit: HabitEntity) {
        // Entries go first, so no entry row remains for this habit id once the habit row is gone.
        db.life().deleteEntriesFor(habit.id)
        db.life().deleteHabit(habit.id)
    }

    /** Resolve one habit's state for one day. NOT_LOGGED clears the row. */
    suspend fun setHabitDay(habitId: Long, day: LocalDate, state: HabitDayState) {
        // The string from LocalDays.key is the day form written into the entry row and passed to
        // clearEntry.
        val key = LocalDays.key(day)
        when (state) {
            HabitDayState.NOT_LOGGED -> db.life().clearEntry(habitId, key)
            // States are stored as the literal strings DONE and SKIPPED. Changing a day from DONE
            // to SKIPPED goes through upsertEntry with the same habit id and key.
            HabitDayState.DONE -> db.life().upsertEntry(
                HabitEntryEntity(habitId, key, "DONE", zone(), now()))
            HabitDayState.SKIPPED -> db.life().upsertEntry(
                HabitEntryEntity(habitId, key, "SKIPPED", zone(), now()))
        }
    }

    // --- Reflections, notes, plans ---

    suspend fun addReflection(area: LifeArea, prompt: String, text: String) {
        // Text that is empty or only whitespace returns without writing. The prompt is stored
        // untrimmed, while the text is trimmed.
        if (text.isBlank()) return
        db.life().insertReflection(
            ReflectionEntity(category = area.name, prompt = prompt, text = text.trim(),
                createdAt = now())
        )
    }

    suspend fun deleteReflection(id: Long) {
        db.life().deleteReflection(id)
    }

    suspend fun addNote(area: LifeArea, text: String) {
        // Blank text is ignored here as well. The area column holds area.name, the value that
        // notes(area) filters by.
        if (text.isBlank()) return
        db.life().insertNote(AreaNoteEntity(area = area.name, text = text.trim(),
            createdAt = now()))
    }

    suspend fun deleteNote(id: Long) {
        db.life().deleteNote(id)
    }

    /** Saves a plan for the area; all-blank plans are deleted rather than stored. */
    suspend fun saveSteadyingPlan(area: LifeArea, notice: String, action: String, talkTo: String) {
        // For example, notice "  " with action "" and talkTo "" counts as all blank, so the area's
        // plan is deleted. If any one field has text, all three are stored trimmed, stamped with
        // now().
        if (notice.isBlank() && action.isBlank() && talkTo.isBlank()) {
            db.life().deletePlan(area.name)
        } else {
            db.life().upsertPlan(SteadyingPlanEntity(area.name, notice.trim(),
                action.trim(), talkTo.trim(), now()))
        }
    }
}
