/*
 * Opens the mentee screen for the string id stored in the navigation entry's arguments.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.sharing.MenteeScreen

class MenteeDestination(private val actions: AppActions) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A null bundle or an absent key falls back to "", the same default GuideDestination uses.
        val id = entry.arguments?.getString("id") ?: ""
        MenteeScreen(id, actions)
    }
}
