/*
 * Passes the chosen theme straight through to the container's settings, suspending until it
 * returns.
 */
package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.prefs.ThemeChoice

internal suspend fun setTheme(container: AppContainer, choice: ThemeChoice) {
    container.settings.setTheme(choice)
}
