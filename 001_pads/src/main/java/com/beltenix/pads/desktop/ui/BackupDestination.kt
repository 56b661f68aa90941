/*
 * Maps a navigation destination to the backup settings screen and passes along the AppActions it
 * was built with.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.settings.BackupScreen

class BackupDestination(private val actions: AppActions) {
    /**
     * Draws the same screen for any back stack entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        BackupScreen(actions)
}
