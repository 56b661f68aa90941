package com.beltenix.pads.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope

import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp

/** The tray icon's menu: show or hide the window, lock the open vault, quit. */
@Composable
internal fun MenuScope.trayMenu(
    app: DesktopApp,
    scope: ApplicationScope,
    open: AppContainer?,
    visible: Boolean,
    setVisible: (Boolean) -> Unit,
) {
    Item(if (visible) "Hide PADS" else "Open PADS", onClick = { setVisible(!visible) })
    // Only an open vault can be locked.
    Item("Lock PADS", enabled = open != null, onClick = { app.lock() })
    Separator()
    Item("Quit PADS", onClick = { quit(app, scope) })
}
