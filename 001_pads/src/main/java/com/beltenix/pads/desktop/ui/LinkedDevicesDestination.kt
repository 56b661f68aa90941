/*
 * Renders the linked devices screen as a navigation destination, ignoring the route arguments and
 * animation scope and passing only the shared actions.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.settings.LinkedDevicesScreen

class LinkedDevicesDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LinkedDevicesScreen(actions)
    }
}
