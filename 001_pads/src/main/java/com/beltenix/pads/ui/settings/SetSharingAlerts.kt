/*
 * Forwards the sharing-alerts on/off choice to the container's settings unchanged.
 */
package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer

internal suspend fun setSharingAlerts(container: AppContainer, on: Boolean) {
    container.settings.setSharingAlerts(on)
}
