/*
 * Shows the guide screen for the string id carried in the navigation entry's arguments.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.toolbox.GuideScreen

class GuideDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle and a missing "id" key both give "", so GuideScreen never receives
        // null.
        val id = entry.arguments?.getString("id").orEmpty()
        GuideScreen(id, actions)
    }
}
