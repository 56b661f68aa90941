package com.beltenix.pads.ui.people

import com.beltenix.pads.AppContainer
import com.beltenix.pads.ui.AppActions

/**
 * Add a set of plan step labels as tasks on My Plan, toasting a count.
 */
internal suspend fun addStepsToPlan(steps: List<String>, actions: AppActions, container: AppContainer) {
    // Tasks are added in list order; if one add throws, the remaining steps and the toast are
    // skipped.
    steps.forEach { container.plan.addTask(it, false) }
    actions.toast(if (steps.size == 1) "Added 1 task to My Plan" else "Added ${steps.size} tasks to My Plan")
}
