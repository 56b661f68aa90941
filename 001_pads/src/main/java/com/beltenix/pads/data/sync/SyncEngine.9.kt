package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SharingApi
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

class SyncEngine(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
    private val _status: MutableStateFlow<SyncStatus>,
) {
    companion object

    private class Received(
        val epoch: Int,
        val key: String,
        val by: String,
        val roster: Map<String, String>?,
        val prev: String?,
    )

    private class RemovedHere : IOException("This device was removed from your other device, so it no longer syncs.")

    private suspend fun stopSyncingKeepData(s: State, message: String) {
        /**
         * Unlinking is saved first; a failed outbox clear is ignored.
         */
        save(s.copy(linked = false))
        runCatching { platform.raw { it.clearOutbox() } }
        _status.value = SyncStatus(pending = waiting(), rescue = message, removedHere = true)
    }

    /** Re-read the waiting count into the status (not connected ⇒ no-op). */
    suspend fun refreshWaiting() {
        val s = state()
        if (s?.linked != true) return
        val n = waiting()
        // Pending items downgrade SYNCED to SAVED.
        _status.value = _status.value.copy(pending = n, label = if (n > 0 && _status.value.label == DeviceSyncLabel.SYNCED) DeviceSyncLabel.SAVED else _status.value.label)
    }

    /**
     * Any failure reads as zero waiting.
     */
    private suspend fun waiting(): Int = runCatching { platform.raw { it.outboxCount() }.toInt() }.getOrDefault(0)

    private suspend fun refreshKeysIfNeeded(start: State): State {
        var s = start
        val rows = api.select("sync_keys?device_id=" + SharingApi.eq(s.deviceId) + "&select=epoch,sealed") as JSONArray
        val offered = (0 until rows.length()).map { rows.getJSONObject(it) }.associateBy { it.getInt("epoch") }
        var changed = false
        // Walk forward one epoch at a time while each next key is offered, verifies and chains to the trusted roster.
        while (true) {
            val want = s.trustedEpoch + 1
            // A missing epoch stops the walk, even if later epochs are offered.
            val row = offered[want] ?: break
            val sealed = row.getString("sealed")
            val got = receive(s, want, sealed, s.trusted) ?: break
            val roster = got.roster ?: break
            // Each roster must name the hash of the currently trusted one as its predecessor; an
            // unchained roster ends the walk.
            if (got.prev != rosterHash(s.trusted)) break
            // A verified roster that no longer maps this device to its identity means removal.
            // Throwing here skips the save below, so epochs accepted earlier in this walk are not
            // persisted.
            if (roster[s.deviceId] != s.identity) throw RemovedHere()
            s = s.copy(
                keys = s.keys + (want to got.key),
                epoch = maxOf(s.epoch, want),
                trusted = roster,
                trustedEpoch = want,
            )
            changed = true
        }
        if (changed) save(s)
        return s
    }
}
