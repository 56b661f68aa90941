/*
 * Builds the desktop window's content from the app's open vault and the loaded settings: it picks
 * light or dark, wraps everything in the theme, provides the platform hooks and the app as
 * composition locals, then shows the root surface.
 */
package com.beltenix.pads.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState

import com.beltenix.pads.DesktopApp
import com.beltenix.pads.data.prefs.Settings
import com.beltenix.pads.data.prefs.ThemeChoice
import com.beltenix.pads.desktop.ui.DesktopRootSurface
import com.beltenix.pads.ui.DesktopPlatformUi
import com.beltenix.pads.ui.LocalDesktopApp
import com.beltenix.pads.ui.LocalPlatformUi
import com.beltenix.pads.ui.theme.PadsTheme

/** The window's content: the chosen theme, the platform hooks and the root surface. */
@Composable
internal fun windowContent(
    app: DesktopApp,
    platformUi: DesktopPlatformUi,
    settingsState: State<Settings?>,
    windowVisible: Boolean,
    backHandler: MutableState<() -> Unit>,
) {
    // Read as state, so the surface recomposes when a vault opens or locks.
    val open = app.open.collectAsState()
    // Until the settings load, the system's choice applies.
    val dark = when (settingsState.value?.theme) {
        ThemeChoice.LIGHT -> false
        ThemeChoice.DARK -> true
        ThemeChoice.SYSTEM, null -> isSystemInDarkTheme()
    }
    PadsTheme(dark) {
        CompositionLocalProvider(LocalPlatformUi provides platformUi, LocalDesktopApp provides app) {
            // Each back handler the surface reports is stored in backHandler, where the key
            // handling reads it.
            DesktopRootSurface(settingsState.value, app, open) { backHandler.value = it }()
        }
    }
}
