/*
 * Drives the plan screen's view model and helpers against a wiped store, waiting on the view
 * model's task and weight flows after each change. The first test moves one task through the board
 * states, archives and restores it, then gives it a due date and checks how the Upcoming grouping
 * shows it. The second test turns a weight into a task and checks the link written back to the
 * weight. Each test cancels the view model's scope at the end, which stops the coroutines it
 * started.
 */
package com.beltenix.pads.plan

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.beltenix.pads.TestStore
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.TaskState
import com.beltenix.pads.domain.WeightStatus
import com.beltenix.pads.ui.plan.PlanViewModel
import com.beltenix.pads.ui.plan.addAsTask
import com.beltenix.pads.ui.plan.archiveTask
import com.beltenix.pads.ui.plan.restoreTask
import com.beltenix.pads.ui.plan.setTaskDueDate
import com.beltenix.pads.ui.plan.upcoming
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Job 13: the task board, Upcoming, and weights turned into tasks. */
class PlanTest {
    @BeforeEach
    fun fresh() = TestStore.wipe()

    @Test
    fun `a task moves through the board, is archived and restored, and shows under Upcoming when due tomorrow`() {
        TestStore.use(TestStore.newKey()) { app ->
            val vm = PlanViewModel(app)
            val said = mutableListOf<String>()
            app.plan.addTask("Call bank", addToThree = false)
            // Waits until the flow emits a non-empty list, so a read never sees the initial empty
            // value; single() also checks there is exactly one task.
            suspend fun task() = vm.tasks.first { it.isNotEmpty() }.single()
            assertEquals(TaskState.INBOX.name, task().state)
            app.plan.setState(task(), TaskState.DOING)
            // first with a predicate suspends until the repository write reaches the flow, so the
            // check cannot run ahead of the change.
            assertEquals(TaskState.DOING.name, vm.tasks.first { it.single().state == "DOING" }.single().state)
            // toggle returns a Job, and joining it means the next read sees the result; from DOING
            // a toggle gives DONE with completedAt set, and toggling a DONE task gives NEXT.
            vm.toggle(task()).join()
            assertNotNull(vm.tasks.first { it.single().state == "DONE" }.single().completedAt)
            vm.toggle(task()).join()
            vm.tasks.first { it.single().state == "NEXT" }
            // archiveTask calls the close callback and then reports its message, while restoreTask
            // only reports; the order is checked below.
            archiveTask(app, task(), { said += "closed" }, { said += it })
            vm.tasks.first { it.single().state == "ARCHIVED" }
            restoreTask(app, task(), { said += it })
            vm.tasks.first { it.single().state == "NEXT" }
            assertEquals(listOf("closed", "Archived. You can restore it any time.", "Restored"), said)

            val today = LocalDays.today()
            // Upcoming stays empty while no task has a due day.
            assertEquals(emptyMap<String, Any>(), upcoming(vm.tasks.value, today))
            // Setting the due date also replaces the title with the text in the state holder.
            setTaskDueDate(app, task(), today.plusDays(1), mutableStateOf("Call the bank"))
            val due = vm.tasks.first { it.single().dueDay != null }
            // A task due one day after today is grouped under the key "Tomorrow"; once it is
            // toggled to DONE it drops out of Upcoming.
            assertEquals(listOf("Call the bank"), upcoming(due, today)["Tomorrow"]?.map { it.title })
            vm.toggle(due.single()).join()
            assertEquals(emptyMap<String, Any>(), upcoming(vm.tasks.first { it.single().state == "DONE" }, today))
            vm.viewModelScope.cancel()
        }
    }

    @Test
    fun `a weight is turned into a task`() {
        TestStore.use(TestStore.newKey()) { app ->
            val vm = PlanViewModel(app)
            val said = mutableListOf<String>()
            app.plan.addWeight("Car insurance", 3)
            val w = vm.weights.first { it.isNotEmpty() }.single()
            // The step text is trimmed into a new INBOX task with no threeDay; the weight becomes
            // NEEDS_ACTION, keeps the step as nextStep and links to the new task's id.
            addAsTask(app, w, "  Ring the broker ", { said += "closed" }, { said += it })
            val task = vm.tasks.first { it.isNotEmpty() }.single()
            assertEquals(listOf("Ring the broker", "INBOX", null), listOf(task.title, task.state, task.threeDay))
            val after = vm.weights.first { it.single().linkedTaskId != null }.single()
            assertEquals(listOf(WeightStatus.NEEDS_ACTION.name, "Ring the broker", task.id), listOf(after.status, after.nextStep, after.linkedTaskId))
            assertEquals(listOf("closed", "Added to your tasks"), said)
            vm.viewModelScope.cancel()
        }
    }
}
