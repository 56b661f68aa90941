/*
 * Renders the mentor guide screen for a navigation entry and passes it the shared actions.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.sharing.MentorGuideScreen

class MentorGuideDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no arguments bundle or no "id" string, the screen receives an empty string.
        MentorGuideScreen(entry.arguments?.getString("id") ?: "", actions)
    }
}
