package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.SharingRepository

/** Creates a new mentor offer and stores it in [offer]. */
private suspend fun createMentorOffer(container: AppContainer, offer: MutableState<SharingRepository.Invite?>) {
    // Replaces any earlier offer; if createOffer throws, the old value stays.
    offer.value = container.sharing.createOffer()
}
