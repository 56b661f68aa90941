/*
 * Makes the same flip as toggleThree, but reports a refusal through onFull instead of a toast.
 */
package com.beltenix.pads.ui.plan

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.TaskEntity

internal suspend fun toggleThreeFromPicker(
    container: AppContainer,
    t: TaskEntity,
    on: Boolean,
    onFull: () -> Unit
) {
    val ok = container.plan.setInThree(t, !on)
    if (!ok) onFull()
}
