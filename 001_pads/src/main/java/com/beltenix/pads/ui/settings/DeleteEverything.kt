/*
 * Passes a delete-everything request straight to the app, suspending until it returns.
 */
package com.beltenix.pads.ui.settings

import com.beltenix.pads.DesktopApp

internal suspend fun deleteEverything(app: DesktopApp) {
    app.deleteEverything()
}
