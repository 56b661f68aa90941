/*
 * Asks device sync for a link offer and moves the link step to Showing with it.
 */
package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer

internal suspend fun showLinkOffer(container: AppContainer, step: MutableState<LinkStep>) {
    val offer = container.deviceSync.offerLink()
    step.value = LinkStep.Showing(offer)
}
