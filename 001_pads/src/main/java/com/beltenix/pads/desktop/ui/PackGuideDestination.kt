/*
 * Renders the pack guide screen for a navigation entry and passes it the shared actions.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.toolbox.PackGuideScreen

class PackGuideDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The id is read as a Long and is 0 when the bundle or its key is absent.
        PackGuideScreen(entry.arguments?.getLong("id") ?: 0L, actions)
    }
}
