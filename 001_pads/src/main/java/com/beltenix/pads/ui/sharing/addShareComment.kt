/*
 * Posts the typed reply as a comment on a shared item, then refreshes the list.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.ShareEntity
import com.beltenix.pads.data.sharing.ItemCrypto
import com.beltenix.pads.data.sharing.SharedComment

internal suspend fun addShareComment(container: AppContainer, share: ShareEntity, reply: MutableState<String>, comments: MutableState<List<SharedComment>>) {
    val sharing = container.sharing
    sharing.addComment(share.remoteId, ItemCrypto.unb64(share.itemKey), reply.value)
    // Reached only if addComment returns without throwing, so a failed post keeps the typed reply.
    reply.value = ""
    comments.value = container.sharing.commentsOn(share)
}
