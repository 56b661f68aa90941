package com.beltenix.pads.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.beltenix.pads.DesktopApp
import com.beltenix.pads.desktop.ui.BackKeys

/**
 * Esc or Alt+← while a vault is open: the newest [BackKeys] handler first (a sheet closing),
 * else the registered back handler. Backspace is never taken: this runs before text fields.
 */
internal fun previewKey(app: DesktopApp, backHandler: State<() -> Unit>, event: KeyEvent): Boolean {
    if (event.type != KeyEventType.KeyDown || app.open.value == null) return false
    val back = event.key == Key.Escape || (event.isAltPressed && event.key == Key.DirectionLeft)
    if (!back) return false
    if (!BackKeys.dispatch()) backHandler.value()
    return true
}
