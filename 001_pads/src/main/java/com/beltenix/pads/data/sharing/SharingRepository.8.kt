package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ShareEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SharingRepository(
    private val db: () -> PadsDatabase,
    private val api: SharingApi,
) {
    private val status: StateFlow<SharingStatus> = MutableStateFlow(SharingStatus())

    private val syncLock = Mutex()

    /** True while we're pushing shared-item changes. */
    private val _syncing = MutableStateFlow(false)

    // ---- shares ----

    suspend fun unshare(share: ShareEntity): Boolean {
        val gone = syncLock.withLock {
            // No stored row means nothing is left to revoke, so the share counts as already gone.
            val existing = db().sharing().share(share.itemType, share.itemId) ?: return@withLock true
            // PENDING_REVOKE queues the revoke for sync(); any earlier error message is cleared.
            db().sharing().saveShare(
                existing.copy(
                    state = "PENDING_REVOKE",
                    stateMessage = "",
                    stateUpdatedAt = System.currentTimeMillis(),
                ),
            )
            false
        }
        if (gone) return true
        // Outside the lock — sync() re-acquires it, and Mutex is not reentrant.
        sync()
        // True only if the pass deleted the row; offline, signed out or a failure (row left as
        // ATTENTION) gives false.
        return db().sharing().share(share.itemType, share.itemId) == null
    }

    // ---- the outbox ----

    /**
     * Pushes every queued share to the server, one at a time. An item that
     * fails is marked for attention and the rest still go; being offline or
     * signed out ends the pass quietly.
     */
    suspend fun sync() {
        if (api.session() == null) return
        // One pass at a time: two overlapping passes would both try to push the same item.
        syncLock.withLock {
            val queued = db().sharing().shares()
            // Returning here leaves withLock, so the lock is released and _syncing stays false.
            if (queued.isEmpty()) return
            _syncing.value = true
            try {
                val me = status.value.myMentor ?: refresh().myMentor
                for (share in queued) {
                    try {
                        syncOne(share, me)
                    } catch (e: SharingApi.OfflineException) {
                        break // everything needs the network; stop quietly
                    } catch (e: SharingApi.SignedOutException) {
                        break // signed out under us; not a failure
                    } catch (e: Exception) {
                        // Re-read so the failure mark lands on the latest row; a row already
                        // deleted is skipped.
                        val fresh = db().sharing().share(share.itemType, share.itemId) ?: continue
                        db().sharing().saveShare(
                            fresh.copy(
                                state = "ATTENTION",
                                stateMessage = problemText(e),
                                stateUpdatedAt = System.currentTimeMillis(),
                            ),
                        )
                    }
                }
            } finally {
                // Runs on break and on a thrown exception too, so _syncing never stays true.
                _syncing.value = false
            }
        }
    }

}
