/*
 * Picks the top-level desktop screen inside a full-size surface by checking conditions in order:
 * settings present, then PIN set up and onboarding done, then an open container. Only the last
 * case reaches the main navigation.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.data.prefs.Settings
import com.beltenix.pads.ui.LocalAppContainer
import com.beltenix.pads.ui.theme.PadsTheme

internal class DesktopRootSurface(
    private val settings: Settings?,
    private val app: DesktopApp,
    private val open: State<AppContainer?>,
    private val onBackHandler: (() -> Unit) -> Unit,
) {
    @Composable
    internal operator fun invoke() {
        Surface(Modifier.fillMaxSize(), color = PadsTheme.colors.surface) {
            // Reading the State here makes the surface recompose whenever a container is opened or
            // closed.
            val container = open.value
            when {
                // This check comes first, so the later branch can read settings.onboardingDone
                // without a null check.
                settings == null -> Box(Modifier.fillMaxSize())
                !app.pin.isSetUp() || !settings.onboardingDone -> WelcomeScreen(app)
                // The unlock screen is shown only after setup and onboarding have both passed.
                container == null -> UnlockScreen(app)
                else ->
                    CompositionLocalProvider(LocalAppContainer provides container) {
                        // Navigation state is recreated whenever a different container is opened.
                        key(container) {
                            MainNav(app, container, onBackHandler)
                        }
                    }
            }
        }
    }
}
