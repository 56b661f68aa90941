/*
 * Persists the screenshot setting as off through the container's settings store.
 */
package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer

internal suspend fun disableScreenshots(container: AppContainer) {
    container.settings.setAllowScreenshots(false)
}
