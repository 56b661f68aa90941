/*
 * Creates a sharing invite and stores it in Compose state supplied by the caller.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.SharingRepository

internal class CreateInviteAction(
    private val container: AppContainer,
    private val invite: MutableState<SharingRepository.Invite?>,
) {
    suspend operator fun invoke() {
        // If createInvite throws, the state keeps its previous invite.
        invite.value = container.sharing.createInvite()
    }
}
