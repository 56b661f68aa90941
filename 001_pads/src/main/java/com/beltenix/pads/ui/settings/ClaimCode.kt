package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer

/** Look up the typed code: advance to Confirm, or flag that no device has it. */
internal suspend fun claimCode(
    container: AppContainer,
    code: MutableState<String>,
    notFound: MutableState<Boolean>,
    step: MutableState<LinkStep>,
) {
    // The code is passed exactly as typed, with no trimming here.
    val device = container.deviceSync.claim(code.value)
    // A null result leaves the step unchanged; only notFound is set.
    if (device == null) notFound.value = true
    else step.value = LinkStep.Confirm(device)
}
