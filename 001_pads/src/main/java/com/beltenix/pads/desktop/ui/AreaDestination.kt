/*
 * Renders the area screen for a navigation entry and passes it the shared actions.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.life.AreaScreen

class AreaDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or "area" key reaches LifeArea.from as null.
        AreaScreen(LifeArea.from(entry.arguments?.getString("area")), actions)
    }
}
