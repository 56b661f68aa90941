package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer

/**
 * Claims the scanned device and moves to the confirmation step, or flags it
 * "not found". `notFound`/`step` are the screen's Compose state holders.
 */
internal suspend fun claimScannedDevice(
    container: AppContainer,
    scanned: String,
    notFound: MutableState<Boolean>,
    step: MutableState<LinkStep>,
) {
    val found = container.deviceSync.claim(scanned)
    // A null claim result only sets the not-found flag and leaves the current step unchanged.
    if (found == null) {
        notFound.value = true
    } else {
        // The claimed device travels into the confirmation step.
        step.value = LinkStep.Confirm(found)
    }
}
