/*
 * Deletes the given habit through container.life, then calls onDismiss and shows a toast.
 */
package com.beltenix.pads.ui.life

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.HabitEntity

class HabitDeleteAction(
    private val container: AppContainer,
    private val habit: HabitEntity,
    private val onDismiss: () -> Unit,
    private val toast: (String) -> Unit,
) {
    suspend operator fun invoke() {
        container.life.deleteHabit(habit)
        // Runs only after deleteHabit returns without throwing.
        onDismiss()
        toast("Deleted")
    }
}
