package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.sync.SafetyCodes
import com.beltenix.pads.sync.SyncTables
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class SyncEngine(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
) {
    companion object

    private val lock = Mutex()
    private val _status = MutableStateFlow(SyncStatus(false, DeviceSyncLabel.OFF, null))
    private var joining: JoinSession? = null

    private class Received(
        val epoch: Int,
        val key: String,
        val by: String,
        val roster: Map<String, String>?,
        val prev: String?,
    )

    suspend fun linkProgress(): LinkProgress {
        val s = device()
        val session = joining ?: return LinkProgress(null, null, null, true)
        val rows = api.rpc("sync_link_status", JSONObject().put("device", s.deviceId)) as? JSONArray
            ?: JSONArray()
        /**
         * No status row is reported as expired.
         */
        if (rows.length() == 0) return LinkProgress(null, null, null, true)
        val o = rows.getJSONObject(0)
        val expired = parseTime(o.optString("expires_at")) < System.currentTimeMillis()
        if (!o.optBoolean("claimed")) return LinkProgress(null, null, null, expired)
        // The other device has claimed the code but not yet sent its nonce.
        val byNonce = o.optString("by_nonce").takeIf { it.isNotBlank() && it != "null" }
            ?: return LinkProgress(o.optString("by_name"), o.optString("by_platform"), null, expired)
        /**
         * Only the first claimant's device, key and nonce are kept, so later polls cannot swap in
         * a different device.
         */
        if (session.linkingNonce == null) {
            session.linkingId = o.getString("by_device")
            session.linkingIdentity = o.getString("by_key")
            session.linkingNonce = byNonce
        }
        /**
         * This device's nonce is revealed only once per session, and only after the other device's
         * nonce has been recorded.
         */
        if (!session.revealed) {
            api.rpc("sync_reveal_link", JSONObject().put("device", s.deviceId).put("nonce", session.nonce))
            session.revealed = true
        }
        /**
         * The code covers both identity keys and both nonces, so each side computes the same value
         * only if nothing was substituted.
         */
        val code = SafetyCodes.of(session.linkingIdentity!!, s.identity, session.linkingNonce!!, session.nonce)
        return LinkProgress(o.optString("by_name"), o.optString("by_platform"), code, expired)
    }

    suspend fun finishLink(): Boolean = lock.withLock {
        var s = device()
        val session = joining ?: throw IOException("Make a new code to link this device.")
        // Returns false until linkProgress has seen the other device's nonce.
        val linkingId = session.linkingId ?: return@withLock false
        val linkingIdentity = session.linkingIdentity ?: return@withLock false
        val rows = api.select(
            "sync_keys?device_id=" + SharingApi.eq(s.deviceId) + "&select=epoch,sealed",
        )
        if (rows.length() == 0) return@withLock false
        val got = (0 until rows.length()).mapNotNull { i ->
            val o = rows.getJSONObject(i)
            receive(s, o.getInt("epoch"), o.getString("sealed"), mapOf(linkingId to linkingIdentity))
        }
        val newest = got.filter { it.roster != null }.maxByOrNull { it.epoch }
        // The newest roster must list both this device and the linking device with the expected keys.
        if (newest == null ||
            newest.roster!![s.deviceId] != s.identity ||
            newest.roster[linkingId] != linkingIdentity
        ) {
            throw IOException("The keys that arrived couldn't be checked, so nothing was changed. Make a new code and try again.")
        }
        // Keys newer than the verified roster are dropped. The newest epoch itself always stays,
        // so max() below never sees an empty set.
        val keys = got.filter { it.epoch <= newest.epoch }.associate { it.epoch to it.key }
        s = s.copy(
            linked = true,
            keys = keys,
            epoch = keys.keys.max(),
            cursor = 0L,
            roster = newest.roster,
            rosterEpoch = newest.epoch,
        )
        platform.raw { wipeLocal(it) }
        save(s)
        joining = null
        platform.invalidate(SyncTables.ALL.map { it.name }.toSet())
        _status.value = SyncStatus(true, DeviceSyncLabel.SYNCING, s.name)
        true
    }
}
