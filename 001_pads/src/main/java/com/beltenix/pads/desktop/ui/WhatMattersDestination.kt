package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.life.WhatMattersScreen

/**
 * Renders the what-matters screen; it reads nothing from the back stack entry.
 */
internal class WhatMattersDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WhatMattersScreen(actions)
    }
}
