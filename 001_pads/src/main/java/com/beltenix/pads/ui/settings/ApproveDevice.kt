/*
 * Approves a claimed device through device sync, then clears the link step and typed code and
 * shows a toast.
 */
package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sync.ClaimedDevice
import com.beltenix.pads.ui.AppActions

internal suspend fun approveDevice(
    container: AppContainer,
    device: ClaimedDevice,
    actions: AppActions,
    step: MutableState<LinkStep>,
    code: MutableState<String>,
    reload: MutableIntState,
) {
    container.deviceSync.approve(device)
    step.value = LinkStep.None
    code.value = ""
    actions.toast("Linked. It's getting your PADS now.")
    // Bumped last, after approve returns, so a reload includes the new device.
    reload.intValue++
}
