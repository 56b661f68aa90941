/*
 * Exposes the plan's tasks and weights as state flows and toggles a task's done flag in the view
 * model's scope.
 */
package com.beltenix.pads.ui.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.data.db.WeightEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PlanViewModel(private val c: AppContainer) : ViewModel() {
    /**
     * Starts empty; collects upstream only while observed, lingering 5 seconds after the last
     * observer leaves.
     */
    val tasks: StateFlow<List<TaskEntity>> = c.plan.tasks.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val weights: StateFlow<List<WeightEntity>> = c.plan.weights.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Returns the launched coroutine's Job.
     */
    fun toggle(t: TaskEntity): Job = viewModelScope.launch { c.plan.toggleDone(t) }
}
