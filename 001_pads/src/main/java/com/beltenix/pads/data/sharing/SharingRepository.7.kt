package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ShareEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.withLock

class SharingRepository(
    private val db: () -> PadsDatabase,
    private val api: SharingApi,
) {
    val status: StateFlow<SharingStatus> = MutableStateFlow(SharingStatus())
    /** Held while a share is written locally. */
    private val syncLock = kotlinx.coroutines.sync.Mutex()

    /** Shares an item with the active mentor, or updates the existing share of it. */
    suspend fun share(type: ShareType, itemId: Long, permission: SharePermission): ShareOutcome {
        // A not-yet-confirmed revoke for this exact item blocks a fresh
        // grant; settle it inline (ordered) then create the new share.
        db().sharing().share(type.wire, itemId)?.let {
            if (state(it) == SyncState.PENDING_REVOKE) {
                sync()
                // Fails if the sync above could not clear the pending revoke, for example while
                // offline.
                check(db().sharing().share(type.wire, itemId) == null) {
                    "PADS is still stopping the earlier share of this. Try again once you're online."
                }
            }
        }
        val outcome = syncLock.withLock {
            // Falls back to refresh() when the cached status shows no active mentor.
            val mentorship = status.value.myMentor?.takeIf { it.status == "active" }
                ?: refresh().myMentor?.takeIf { it.status == "active" }
                ?: error("You don't have an active mentor to share with.")
            val mentorKey = mentorship.otherPublicKey
                ?: error("Your mentor needs to open PADS once before you can share.")
            requireTrustedKey(mentorship)
            // Read again under the lock, because the read above happened before the lock was
            // taken.
            val existing = db().sharing().share(type.wire, itemId)
            val content = contentFor(type, itemId) ?: error("That item no longer exists.")
            // Files above 12 MiB are refused
            if (type == ShareType.FILE && (content.file?.sizeBytes ?: 0L) > 12_582_912L) {
                throw SharedFiles.TooLargeException()
            }
            val now = System.currentTimeMillis()
            if (existing != null && existing.mentorshipId == mentorship.id &&
                state(existing) != SyncState.PENDING_REVOKE
            ) {
                // update in place, same recipient
                if (existing.permission == permission.wire) return@withLock ShareOutcome.UPDATED
                // first create is still unconfirmed: fold the update into the
                // pending create instead of queueing a separate update
                val nextState = if (state(existing) == SyncState.PENDING_CREATE)
                    // A create that is still unconfirmed stays PENDING_CREATE, so it is sent as
                    // one create carrying the new permission.
                    SyncState.PENDING_CREATE else SyncState.PENDING_UPDATE
                db().sharing().saveShare(
                    existing.copy(
                        permission = permission.wire,
                        state = nextState.name,
                        lastError = "",
                        updatedAt = now,
                    )
                )
                ShareOutcome.UPDATED
            } else {
                existing?.let {
                    // Another recipient (or the same one, silently revoked):
                    // confirm the delete, then reissue fresh below.
                    api.delete("shared_items?id=${SharingApi.eq(it.remoteId)}")
                    db().sharing().deleteShare(it.itemType, it.itemId)
                }
                // brand-new grant
                db().sharing().saveShare(
                    ShareEntity(
                        type.wire,
                        itemId,
                        java.util.UUID.randomUUID().toString(),
                        mentorship.id,
                        mentorship.otherId ?: "",
                        mentorship.otherName,
                        permission.wire,
                        ItemCrypto.b64(ItemCrypto.newKey()),
                        ItemCrypto.fingerprint(mentorKey),
                        "",
                        now,
                        now,
                        SyncState.PENDING_CREATE.name,
                        updatedAt = now,
                    )
                )
                ShareOutcome.SHARED
            }
        }
        // push the change, then report whether the new share reached the server
        sync()
        // Only a brand-new grant can come back as SAVED_FOR_LATER; an update that has not synced
        // yet is still reported as UPDATED.
        return if (outcome == ShareOutcome.SHARED &&
            db().sharing().share(type.wire, itemId)?.let { state(it) } != SyncState.SYNCED
        ) ShareOutcome.SAVED_FOR_LATER else outcome
    }
}
