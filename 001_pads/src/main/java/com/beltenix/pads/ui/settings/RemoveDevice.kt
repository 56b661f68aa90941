package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableIntState

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sync.SyncDeviceInfo

/** Remove a single device, request a sync, then refresh the list. */
internal suspend fun removeDevice(container: AppContainer, device: SyncDeviceInfo, reload: MutableIntState) {
    container.deviceSync.remove(device.id)
    // Sync is requested only after remove returns; a failed remove neither syncs nor reloads.
    container.requestDeviceSync()
    reload.intValue++
}
