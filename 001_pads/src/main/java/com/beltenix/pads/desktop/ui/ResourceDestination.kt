/*
 * Opens the resource screen for the Long id in the navigation entry's arguments.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.toolbox.ResourceScreen

class ResourceDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // getLong already returns 0 for a missing key, and the elvis handles a null bundle, so
        // both cases pass 0L.
        val id = entry.arguments?.getLong("id") ?: 0L
        ResourceScreen(id, actions)
    }
}
