/*
 * Wraps the database's task and weight tables: it exposes Flows of all rows and of a day's three,
 * and does writes that stamp updatedAt with now(). Today's three is capped at three tasks by
 * counting the rows keyed by todayKey() before each add, and that count becomes threeOrder.
 * Turning a weight into a task inserts the task first, so the weight can store its id.
 */
package com.beltenix.pads.data

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.data.db.WeightEntity
import com.beltenix.pads.domain.TaskState
import com.beltenix.pads.domain.WeightStatus
import kotlinx.coroutines.flow.Flow

class PlanRepository(private val db: PadsDatabase) {
    val tasks: Flow<List<TaskEntity>> = db.tasks().observeAll()
    val weights: Flow<List<WeightEntity>> = db.weights().observeAll()
    fun three(day: String): Flow<List<TaskEntity>> = db.tasks().observeThree(day)
    fun completedThreeSince(fromMillis: Long): Flow<List<TaskEntity>> = db.tasks().observeCompletedThreeSince(fromMillis)

    /**
     * Returns the new row id; the task starts in INBOX either way, and when the three is already
     * full it is still inserted, just outside the three.
     */
    suspend fun addTask(title: String, addToThree: Boolean, dueDay: String? = null): Long {
        val day = todayKey()
        // Today's three holds at most three tasks.
        val canAdd = addToThree && db.tasks().countThree(day) < 3
        // threeOrder is the count read before the insert, so the new task takes the next 0-based
        // slot (0, 1 or 2).
        return db.tasks().insert(TaskEntity(
            title = title.trim(), state = "INBOX", dueDay = dueDay,
            threeDay = if (canAdd) day else null,
            threeOrder = if (canAdd) db.tasks().countThree(day) else 0,
            createdAt = now(), updatedAt = now()
        ))
    }

    /**
     * An open task with the same trimmed title is reused before a new one is created; false only
     * when the three is full and the title isn't already in it.
     */
    suspend fun pickForThree(title: String): Boolean {
        val day = todayKey()
        val existing = db.tasks().findOpenByTitle(title.trim())
        if (existing?.threeDay == day) return true
        if (db.tasks().countThree(day) >= 3) return false
        if (existing != null) return setInThree(existing, true)
        addTask(title, true)
        return true
    }

    suspend fun updateTask(task: TaskEntity) = db.tasks().update(task.copy(updatedAt = now()))
    /**
     * Re-marking a done task keeps its earlier completedAt; any other state clears it.
     */
    suspend fun setState(task: TaskEntity, state: TaskState) {
        db.tasks().update(task.copy(
            state = state.name,
            completedAt = when (state) { TaskState.DONE -> task.completedAt ?: now(); else -> null },
            updatedAt = now()
        ))
    }
    /**
     * Only DONE toggles back, to NEXT; every other state, INBOX included, becomes DONE.
     */
    suspend fun toggleDone(task: TaskEntity) = setState(task, if (TaskState.from(task.state) == TaskState.DONE) TaskState.NEXT else TaskState.DONE)

    suspend fun setInThree(task: TaskEntity, inThree: Boolean): Boolean {
        val day = todayKey()
        // Removing always succeeds and leaves threeOrder untouched; threeDay alone decides
        // membership.
        if (!inThree) {
            db.tasks().update(task.copy(threeDay = null, updatedAt = now()))
            return true
        }
        // Already in today's three: no write, so its slot is kept.
        if (task.threeDay == day) return true
        val count = db.tasks().countThree(day)
        if (count >= 3) return false
        // Appends after current members, e.g. with two tasks in, count is 2 and this task gets
        // order 2.
        db.tasks().update(task.copy(threeDay = day, threeOrder = count, updatedAt = now()))
        return true
    }

    suspend fun deleteTask(task: TaskEntity) = db.tasks().delete(task)

    suspend fun addWeight(title: String, impact: Int): Long =
        db.weights().insert(WeightEntity(title = title.trim(), impact = impact,
            status = "SET_DOWN", createdAt = now(), updatedAt = now()))

    suspend fun updateWeight(weight: WeightEntity) = db.weights().update(weight.copy(updatedAt = now()))

    suspend fun setWeightStatus(weight: WeightEntity, status: WeightStatus) =
        db.weights().update(weight.copy(
            status = status.name,
            updatedAt = now()
        ))

    /** Mark the weight ready for action: capture its next step as a task without removing the weight. */
    suspend fun turnIntoTask(weight: WeightEntity): Long {
        // A blank nextStep falls back to the weight's title.
        val title = weight.nextStep.ifBlank { weight.title }
        // Kept out of today's three; the returned id is stored on the weight below.
        val taskId = addTask(title, addToThree = false)
        db.weights().update(weight.copy(
            status = "NEEDS_ACTION", linkedTaskId = taskId, updatedAt = now()
        ))
        return taskId
    }

    suspend fun deleteWeight(weight: WeightEntity) = db.weights().delete(weight)
}
