/*
 * Maps a navigation destination to the mentor space screen and passes the AppActions it holds.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.sharing.MentorSpaceScreen

class MentorSpaceDestination(private val actions: AppActions) {
    /**
     * Renders the same screen whatever the entry's arguments hold.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        MentorSpaceScreen(actions)
}
