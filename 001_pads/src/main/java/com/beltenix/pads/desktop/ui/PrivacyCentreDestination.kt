/*
 * Renders the privacy centre screen as a navigation destination, passing only the shared actions;
 * it uses no route argument or animation scope.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.sharing.PrivacyCentreScreen

class PrivacyCentreDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PrivacyCentreScreen(actions)
    }
}
