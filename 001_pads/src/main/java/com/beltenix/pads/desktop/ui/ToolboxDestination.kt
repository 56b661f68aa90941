/*
 * Maps a navigation destination to the toolbox screen and passes the stored AppActions.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.toolbox.ToolboxScreen

class ToolboxDestination(private val actions: AppActions) {
    /**
     * Because this is an operator, an instance is called like a function, for example
     * destination(scope, entry).
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        ToolboxScreen(actions)
}
