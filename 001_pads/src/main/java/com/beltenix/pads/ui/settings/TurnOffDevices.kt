package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sync.SyncDeviceInfo

/** Turn sync off, restart device sync and clear the device list. */
internal suspend fun turnOffDevices(container: AppContainer, devices: MutableState<List<SyncDeviceInfo>?>) {
    container.deviceSync.turnOff()
    container.restartDeviceSync()
    // Cleared only after both calls return; a failure keeps the old list.
    devices.value = null
}
