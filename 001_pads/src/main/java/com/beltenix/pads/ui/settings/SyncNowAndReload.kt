package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableIntState

import com.beltenix.pads.AppContainer

/** Run a sync now, then refresh this screen. */
internal suspend fun syncNowAndReload(container: AppContainer, reload: MutableIntState) {
    container.deviceSync.syncNow()
    // Bumped only after syncNow returns; if it throws, no reload happens.
    reload.intValue++
}
