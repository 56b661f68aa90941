/*
 * Passes through the recovery wait, in milliseconds, reported by the app's pin object.
 */
package com.beltenix.pads.desktop.ui

import com.beltenix.pads.DesktopApp

suspend fun recoverWaitCheck(app: DesktopApp): Long = app.pin.recoveryWaitMillis()
