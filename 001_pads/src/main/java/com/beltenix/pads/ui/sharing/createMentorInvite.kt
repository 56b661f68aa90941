/*
 * Creates an invite through sharing and stores it in invite; a throwing call leaves the old value.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.SharingRepository

private suspend fun createMentorInvite(container: AppContainer, invite: MutableState<SharingRepository.Invite?>) {
    invite.value = container.sharing.createInvite()
}
