/*
 * Maps a navigation destination to the help screen and hands it the AppActions given at
 * construction.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.people.HelpScreen

class HelpDestination(private val actions: AppActions) {
    /**
     * Reads nothing from the back stack entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        HelpScreen(actions)
}
