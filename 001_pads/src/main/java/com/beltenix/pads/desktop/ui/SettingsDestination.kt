/*
 * Maps a navigation destination to the settings screen and passes the AppActions it was
 * constructed with.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.settings.SettingsScreen

class SettingsDestination(private val actions: AppActions) {
    /**
     * Draws the same screen for every back stack entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        SettingsScreen(actions)
}
