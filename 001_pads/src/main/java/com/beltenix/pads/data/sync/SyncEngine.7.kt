package com.beltenix.pads.data.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.sync.SyncCrypto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class SyncEngine(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
) {
    private val lock = Mutex()

    private val _status = MutableStateFlow(SyncStatus())

    /**
     * Mints a key for the next epoch, seals it to every trusted device (minus the one owed a
     * rotation, if any) and publishes it. If another device took the epoch first, the state is
     * refreshed and the rotation retried, up to three times.
     */
    private suspend fun rotate(start: State): State {
        var s = start
        var attempt = 0
        var trustedNow: Map<String, String>
        var epoch: Int
        var secret: String
        while (true) {
            val owed = s.rotationOwed
            // The device owed a rotation gets no sealed copy, so it cannot read data under the new
            // key.
            trustedNow = if (owed != null) s.trusted - owed else s.trusted
            // The epoch follows the trusted list, not the current key: with trustedEpoch 4 this
            // publishes epoch 5.
            epoch = s.trustedEpoch + 1
            // A fresh key is minted on every attempt, so a key sealed for an epoch another device
            // claimed is never reused.
            secret = SyncCrypto.b64(SyncCrypto.newKey())
            val keys = JSONArray()
            for ((dev, identity) in trustedNow) {
                keys.put(JSONObject().put("device", dev).put("epoch", epoch)
                    .put("sealed", handOver(s, dev, identity, epoch, secret, trustedNow)))
            }
            try {
                api.rpc("sync_add_keys", JSONObject()
                    .put("linking_device", s.deviceId).put("keys", keys))
                break
            } catch (e: SharingApi.ApiException) {
                // Only a taken epoch is retried, and only while the attempt count is below three,
                // so at most four publishes go out; any other error propagates with the state
                // unchanged.
                if (e.code != "epoch_taken" || attempt++ >= 3) throw e
                // Another device published this epoch first: start again from the stored state,
                // keeping the pending removal.
                val fresh = state() ?: s
                s = refreshKeysIfNeeded(fresh).copy(rotationOwed = owed)
            }
        }

        // Local state changes only after the server accepted the keys, and the owed rotation is
        // cleared only here.
        s = s.copy(
            keys = s.keys + (epoch to secret),
            epoch = epoch,
            trusted = trustedNow,
            trustedEpoch = epoch,
            rotationOwed = null,
        )
        save(s)

        platform.raw { setUp(true) }
        return s
    }

    /** Turns sync off on the server, then stops it locally. Being signed out does not block the local stop. */
    suspend fun turnOff() {
        lock.withLock {
            val result = runCatching { api.rpc("sync_turn_off") }
            // Any other failure throws before stopHere, so sync stays on locally.
            result.exceptionOrNull()?.takeIf { it !is SharingApi.SignedOutException }?.let { throw it }
            stopHere()
        }
    }

    /** Removes this device from the server's device list, if it is linked for the signed-in user. */
    suspend fun leave() {
        val s = state() ?: return
        if (!s.linked || s.userId != api.userId()) return
        api.rpc("sync_remove_device", JSONObject()
            .put("linking_device", s.deviceId).put("device", s.deviceId))
    }

    /** Disables sync on this device and clears the local sync state, leaving the server untouched. */
    suspend fun stopHere() {
        platform.raw { setUp(false) }
        platform.clearState()
        _status.value = SyncStatus()
    }

    /** Rows held and file bytes reported by the server; zeros when nothing is returned. */
    suspend fun usage(): Pair<Int, Long> {
        val res = api.rpc("sync_usage")
        return (res as? JSONArray)?.let { arr ->
            if (arr.length() == 0) return@let 0 to 0L
            arr.getJSONObject(0).let { it.optInt("rows_held") to it.optLong("file_bytes") }
        } ?: (0 to 0L)
    }

    companion object
}
