package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableIntState

import com.beltenix.pads.AppContainer

/** Start sync on this device, restart device sync, then refresh the screen. */
internal suspend fun restartSyncHere(container: AppContainer, reload: MutableIntState) {
    container.deviceSync.startHere()
    // Restart runs only after startHere returns; a throw there skips restart and reload.
    container.restartDeviceSync()
    reload.intValue++
}
