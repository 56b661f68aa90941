/*
 * Maps a navigation destination to the trends screen with the AppActions given at construction.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.trends.TrendsScreen

class TrendsDestination(private val actions: AppActions) {
    /**
     * Renders the same screen whatever the entry carries.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        TrendsScreen(actions)
}
