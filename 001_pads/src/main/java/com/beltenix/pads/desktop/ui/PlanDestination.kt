/*
 * Renders the plan screen for a navigation entry and passes it the shared actions.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.plan.PlanScreen

class PlanDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The optional "tab" argument is passed on unchanged and is null when absent.
        PlanScreen(actions, entry.arguments?.getString("tab"))
    }
}
