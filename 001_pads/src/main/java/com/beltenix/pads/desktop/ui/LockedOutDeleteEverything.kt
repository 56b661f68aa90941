/*
 * On lockout, hands straight to the app's delete-everything call.
 */
package com.beltenix.pads.desktop.ui

import com.beltenix.pads.DesktopApp

internal suspend fun lockedOutDeleteEverything(app: DesktopApp) = app.deleteEverything()
