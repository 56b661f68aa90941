/*
 * Forwards the quiet-hours on/off choice to the container's settings, suspending meanwhile.
 */
package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer

internal suspend fun setQuietHours(container: AppContainer, on: Boolean) {
    container.settings.setQuietHours(on)
}
