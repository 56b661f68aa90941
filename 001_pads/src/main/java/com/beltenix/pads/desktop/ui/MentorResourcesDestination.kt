/*
 * Renders the mentor resources screen as a navigation destination, passing only the shared
 * actions; it does not read the scope or entry parameters.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.sharing.MentorResourcesScreen

class MentorResourcesDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MentorResourcesScreen(actions)
    }
}
