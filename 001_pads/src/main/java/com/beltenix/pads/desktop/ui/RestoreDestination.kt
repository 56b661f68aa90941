/*
 * Maps the restore destination onto BackupScreen, the same screen BackupDestination shows, and
 * passes the held AppActions.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.settings.BackupScreen

class RestoreDestination(private val actions: AppActions) {
    /**
     * No arguments are read from the entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        BackupScreen(actions)
}
