package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.ShareEntity

/**
 * Roll the share rows up into what the sync indicator shows. Attention
 * outranks everything; pending work shows as syncing while publishing,
 * otherwise as saved.
 */
internal suspend fun sharingOverview(
    shares: List<ShareEntity>,
    publishing: Boolean,
): SyncOverview? {
    // No shares yields no overview at all, rather than SYNCED.
    if (shares.isEmpty()) return null
    val attention = shares.count { it.state() == SyncState.ATTENTION }
    val pendingRevoke = shares.count { it.state() == SyncState.PENDING_REVOKE }
    val pendingPublish = shares.count {
        it.state() == SyncState.PENDING_CREATE || it.state() == SyncState.PENDING_UPDATE
    }
    // Branch order sets priority: any ATTENTION row wins even while publishing. Revokes count
    // toward syncing or saved but are reported separately.
    val label = when {
        attention > 0 -> SyncLabel.ATTENTION
        publishing && pendingPublish + pendingRevoke > 0 -> SyncLabel.SYNCING
        pendingPublish + pendingRevoke > 0 -> SyncLabel.SAVED
        else -> SyncLabel.SYNCED
    }
    return SyncOverview(label, pendingPublish, attention, pendingRevoke)
}
