package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.ShareEntity

/** The sync state of one share, parsed from its column. */
fun ShareEntity.state(): SyncState = SyncState.from(syncState)

/** The label for the card. */
fun ShareEntity.label(syncing: Boolean): SyncLabel = when (state()) {
    // Settled states ignore syncing. Only pending states switch between SYNCING and SAVED.
    SyncState.SYNCED -> SyncLabel.SYNCED
    SyncState.ATTENTION -> SyncLabel.ATTENTION
    else -> if (syncing) SyncLabel.SYNCING else SyncLabel.SAVED
}

/** Page size for a conversation. */
const val CONVERSATION_PAGE = 200
