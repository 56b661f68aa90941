/*
 * Room access to the tasks table. It provides a sorted Flow of all tasks, the "My Three" picks for
 * a given day, counts, and lookup, insert, update and delete calls. The Flows re-emit whenever the
 * tasks table changes.
 */
package com.beltenix.pads.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    /**
     * Sorts open tasks first, then DONE, then ARCHIVED. Within each group, tasks with a due day
     * come before those without, because (dueDay IS NULL) is 0 or 1. Then they sort by dueDay, and
     * newest first. For example, an open task with no due day lands after an open task that has
     * one, but before any DONE task.
     */
    @Query("SELECT * FROM tasks ORDER BY CASE state WHEN 'DONE' THEN 1 WHEN 'ARCHIVED' THEN 2 ELSE 0 END, (dueDay IS NULL), dueDay, createdAt DESC")
    fun observeAll(): Flow<List<TaskEntity>>

    /**
     * Leaves out archived picks. The id breaks ties between picks with equal threeOrder.
     */
    @Query("SELECT * FROM tasks WHERE threeDay = :day AND state != 'ARCHIVED' ORDER BY threeOrder, id")
    fun observeThree(day: String): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks WHERE id = :id")
    suspend fun get(id: Long): TaskEntity?

    @Query("SELECT COUNT(*) FROM tasks WHERE threeDay = :day AND state != 'ARCHIVED'")
    suspend fun countThree(day: String): Int

    /** The newest task with this title (case-insensitive) that is not done or archived. */
    @Query("SELECT * FROM tasks WHERE title = :title COLLATE NOCASE AND state NOT IN ('DONE', 'ARCHIVED') ORDER BY createdAt DESC LIMIT 1")
    suspend fun findOpenByTitle(title: String): TaskEntity?

    // My Three tasks completed at or after the given time.
    @Query("SELECT * FROM tasks WHERE threeDay IS NOT NULL AND completedAt IS NOT NULL AND completedAt >= :fromMillis")
    fun observeCompletedThreeSince(fromMillis: Long): Flow<List<TaskEntity>>

    /**
     * Compares the day strings as text and includes both ends. Any pick with a completedAt counts,
     * whatever its state.
     */
    @Query("SELECT COUNT(*) FROM tasks WHERE threeDay IS NOT NULL AND threeDay >= :fromDay AND threeDay <= :toDay AND completedAt IS NOT NULL")
    suspend fun countThreeDoneBetween(fromDay: String, toDay: String): Int

    /**
     * Returns the row id of the new task.
     */
    @Insert
    suspend fun insert(entity: TaskEntity): Long

    @Update
    suspend fun update(entity: TaskEntity)

    @Delete
    suspend fun delete(entity: TaskEntity)

    @Query("SELECT * FROM tasks ORDER BY createdAt, id")
    suspend fun all(): List<TaskEntity>
}
