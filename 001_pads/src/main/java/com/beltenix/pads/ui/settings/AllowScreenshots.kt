/*
 * Enables screenshots by always passing true to the container's settings; it never turns them off.
 */
package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer

internal suspend fun allowScreenshots(container: AppContainer) {
    container.settings.setAllowScreenshots(true)
}
