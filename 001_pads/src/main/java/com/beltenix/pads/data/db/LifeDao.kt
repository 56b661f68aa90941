/*
 * Declares the Room queries that the app's storage uses for goals, habits, daily habit entries,
 * reflections, area notes and per-area plans. Screens read through the Flow-returning queries,
 * which Room re-emits whenever the queried table changes. The suspend queries run once, for
 * writes, lookups and full-table reads. Deleting a habit and deleting its entries are separate
 * calls here, so code that removes a habit must make both.
 */
package com.beltenix.pads.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Data access for goals, habits, habit entries, reflections, area notes and
 * steadying plans. Observed data is exposed as a Flow.
 */
@Dao
interface LifeDao {
    // --- Actions & Goals ---
    @Query("SELECT * FROM goals ORDER BY createdAt")
    fun observeGoals(): Flow<List<GoalEntity>>
    /**
     * Returns the rowid of the inserted row.
     */
    @Insert suspend fun insertGoal(entity: GoalEntity): Long
    @Update suspend fun updateGoal(entity: GoalEntity)
    /**
     * Room finds the row by the entity's primary key alone, and a key with no matching row changes
     * nothing.
     */
    @Delete suspend fun deleteGoal(entity: GoalEntity)
    /**
     * Null when no goal has that id.
     */
    @Query("SELECT * FROM goals WHERE id = :id") suspend fun getGoal(id: Long): GoalEntity?
    /** All goals. */
    @Query("SELECT * FROM goals ORDER BY createdAt, id") suspend fun allGoals(): List<GoalEntity>

    // --- Habits ---
    @Query("SELECT * FROM habits WHERE archived = 0 ORDER BY createdAt")
    fun observeHabits(): Flow<List<HabitEntity>>
    @Insert suspend fun insertHabit(entity: HabitEntity): Long
    @Update suspend fun updateHabit(entity: HabitEntity)
    /**
     * Removes only the habit row; its habit_entries rows are cleared through deleteEntriesFor.
     */
    @Query("DELETE FROM habits WHERE id = :id") suspend fun deleteHabit(id: Long)
    @Query("SELECT * FROM habits WHERE id = :id") suspend fun getHabit(id: Long): HabitEntity?
    /** All habits, archived ones included. */
    @Query("SELECT * FROM habits ORDER BY createdAt, id") suspend fun allHabits(): List<HabitEntity>

    /**
     * Days compare as text, so the bound follows day order only if every localDay uses one
     * fixed-width, largest-unit-first format.
     */
    @Query("SELECT * FROM habit_entries WHERE localDay >= :fromDay") fun observeEntriesSince(fromDay: String): Flow<List<HabitEntryEntity>>
    @Query("SELECT * FROM habit_entries ORDER BY localDay, habitId") suspend fun allEntries(): List<HabitEntryEntity>
    /**
     * Inserts the entry, or updates the existing row when the primary key or a unique index
     * collides.
     */
    @Upsert suspend fun upsertEntry(entity: HabitEntryEntity)
    /**
     * Deletes the entry for that habit and day; if no row matches, nothing changes.
     */
    @Query("DELETE FROM habit_entries WHERE habitId = :habitId AND localDay = :day") suspend fun clearEntry(habitId: Long, day: String)
    /** Inserts an entry if absent; ignores it if it collides with an existing one. */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertEntryIfAbsent(entity: HabitEntryEntity): Long

    /**
     * The lower bound is inclusive and there is no upper bound.
     */
    @Query("SELECT * FROM habit_entries WHERE habitId = :habitId AND localDay >= :fromDay")
    suspend fun entriesFor(habitId: Long, fromDay: String): List<HabitEntryEntity>

    /**
     * Both bounds are inclusive, so a fromDay later than toDay yields an empty list.
     */
    @Query("SELECT * FROM habit_entries WHERE localDay >= :fromDay AND localDay <= :toDay")
    suspend fun entriesBetween(fromDay: String, toDay: String): List<HabitEntryEntity>

    @Query("DELETE FROM habit_entries WHERE habitId = :habitId") suspend fun deleteEntriesFor(habitId: Long)

    // --- Reflections ---
    /** All reflections. */
    @Query("SELECT * FROM reflections ORDER BY createdAt, id")
    suspend fun allReflections(): List<ReflectionEntity>
    @Insert suspend fun insertReflection(entity: ReflectionEntity): Long
    /**
     * Matches the category exactly and lists the newest first.
     */
    @Query("SELECT * FROM reflections WHERE category = :category ORDER BY createdAt DESC")
    fun observeReflections(category: String): Flow<List<ReflectionEntity>>
    @Query("DELETE FROM reflections WHERE id = :id") suspend fun deleteReflection(id: Long)

    // --- Notes per area ---
    @Query("SELECT * FROM area_notes WHERE area = :area ORDER BY createdAt DESC")
    fun observeNotes(area: String): Flow<List<AreaNoteEntity>>
    /** All notes. */
    @Query("SELECT * FROM area_notes ORDER BY createdAt, id")
    suspend fun allNotes(): List<AreaNoteEntity>
    @Insert suspend fun insertNote(entity: AreaNoteEntity): Long
    @Query("DELETE FROM area_notes WHERE id = :id") suspend fun deleteNote(id: Long)

    // --- Steadying plans (one per area) ---
    @Query("SELECT * FROM steadying_plans WHERE area = :area")
    fun observePlan(area: String): Flow<SteadyingPlanEntity?>
    /** All plans. */
    @Query("SELECT * FROM steadying_plans ORDER BY area")
    suspend fun allPlans(): List<SteadyingPlanEntity>
    @Upsert suspend fun upsertPlan(entity: SteadyingPlanEntity)
    /**
     * Removes every row with that area.
     */
    @Query("DELETE FROM steadying_plans WHERE area = :area") suspend fun deletePlan(area: String)
    /** Inserts a plan if absent; ignores it if it collides with an existing one. */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertPlanIfAbsent(entity: SteadyingPlanEntity): Long
}
