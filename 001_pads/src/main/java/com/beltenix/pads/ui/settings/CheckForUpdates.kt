/*
 * Reports an update check through a shared text state, first a progress message, then the outcome.
 */
package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableState

import com.beltenix.pads.desktop.Updates
import com.beltenix.pads.ui.PlatformUi

internal suspend fun checkForUpdates(platform: PlatformUi, updateState: MutableState<String?>) {
    updateState.value = "Checking…"
    val u = Updates.check()
    updateState.value = when {
        u == null      -> "Couldn't check just now. Try again later."
        u.newer        -> "Version ${u.version} is ready."
        else           -> "You have the latest version."
    }
    // Only a check that returned a newer version opens its download link.
    if (u != null && u.newer) platform.openUrl(u.downloadUrl)
}
