/*
 * Persists the reminder flag first, and shows a confirmation toast only when the reminder is
 * switched on.
 */
package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer
import com.beltenix.pads.ui.AppActions

internal suspend fun setReminder(
    container: AppContainer,
    on: Boolean,
    actions: AppActions
) {
    container.settings.setReminder(on)
    if (on) {
        actions.toast("Reminder on. It never shows anything personal.")
    }
}
