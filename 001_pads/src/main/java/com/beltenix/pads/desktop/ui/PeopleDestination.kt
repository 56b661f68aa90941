/*
 * Adapts PeopleScreen to a navigation destination's content signature of scope and back-stack
 * entry, forwarding only the shared actions.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.people.PeopleScreen

internal class PeopleDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PeopleScreen(actions)
    }
}
