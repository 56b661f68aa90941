/*
 * Renders CatchUpScreen for a navigation entry, passing the entry's Long "id" argument and the
 * shared actions.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.people.CatchUpScreen

internal class CatchUpDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An entry without any arguments yields id 0L.
        CatchUpScreen(entry.arguments?.getLong("id") ?: 0L, actions)
    }
}
