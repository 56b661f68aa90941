/*
 * Renders the life screen as a navigation destination with the shared actions; it reads neither
 * the animation scope nor the back stack entry.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.life.LifeScreen

class LifeDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LifeScreen(actions)
    }
}
