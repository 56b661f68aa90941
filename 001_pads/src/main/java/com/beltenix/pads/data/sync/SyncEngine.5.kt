package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.sync.LinkCodes
import com.beltenix.pads.sync.SafetyCodes
import com.beltenix.pads.sync.SyncCrypto
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class SyncEngine(private val api: SyncBackend) {

    class SyncAlreadyOnException : IOException(
        "Sync is already on for your account. Link this device from your other device instead."
    )

    /** Progress of one device-linking session. */
    private class JoinSession(
        val nonce: String,
        var linkingId: String? = null,
        var linkingIdentity: String? = null,
        var linkingNonce: String? = null,
        var revealed: Boolean = false,
    )

    /** Guards changes to the sync state. */
    private val lock = Mutex()

    suspend fun unsentChanges(): Int = waiting()


    // ----- Linking devices ----------------------------------------------------

    suspend fun claim(code: String): ClaimedDevice? {
        /**
         * Throws when sync is off even if the code is malformed.
         */
        val s = linkedState()
        if (!LinkCodes.isWellFormed(code)) return null

        val claimed = try {
            api.rpc(
                "sync_claim_link",
                JSONObject()
                    .put("linking_device", s.deviceId)
                    .put("code_hash", LinkCodes.hash(code)),
            ) as? JSONArray ?: JSONArray()
        } catch (e: SharingApi.ApiException) {
            // Only too_many_attempts gets its own message. Every other code is rethrown unchanged.
            if (e.code == "too_many_attempts") throw IOException(
                "Too many wrong codes. Wait an hour, then try again."
            )
            throw e
        }
        // No row: the code was not accepted.
        if (claimed.length() == 0) return null
        /**
         * Only the first returned row is used.
         */
        val device = claimed.getJSONObject(0)
        val deviceId = device.getString("device_id")
        val commit = device.getString("commit")

        // Our nonce is chosen only after the other device's commit is known.
        val ourNonce = SafetyCodes.nonce()
        api.rpc(
            "sync_link_nonce",
            JSONObject()
                .put("linking_device", s.deviceId)
                .put("device", deviceId)
                .put("nonce", ourNonce),
        )

        // Poll for their nonce and check it and their identity against the commit.
        repeat(20) {
            val revealed = api.rpc(
                "sync_link_reveal",
                JSONObject()
                    .put("linking_device", s.deviceId)
                    .put("device", deviceId),
            ) as? JSONArray ?: JSONArray()
            val answer = revealed.optJSONObject(0)
            // org.json's optString turns a JSON null into the text "null", so that text counts as
            // no nonce yet.
            val theirNonce = answer?.optString("nonce")?.takeIf { it.isNotBlank() && it != "null" }
            if (answer != null && theirNonce != null) {
                val identity = answer.getString("public_key")
                // The revealed identity and nonce must hash to the commit received before our
                // nonce was sent. Otherwise linking stops and no ClaimedDevice is returned.
                if (!SafetyCodes.matchesCommit(commit, identity, theirNonce)) {
                    throw IOException(
                        "That device's answer didn't match what it promised, so PADS " +
                        "stopped. Make a new code on it and try again.",
                    )
                }
                return ClaimedDevice(
                    deviceId, device.optString("device_name"), device.optString("device_platform"),
                    identity,
                    SafetyCodes.of(s.identity, identity, ourNonce, theirNonce),
                )
            }
            delay(1500)
        }
        throw IOException(
            "The other device didn't answer. Keep PADS open on it with the code showing, then try again.",
        )
    }

    /**
     * Trusts the device: hands it every key this device holds, and seals a new
     * key at the next epoch for every device on the new roster.
     */
    suspend fun approve(device: ClaimedDevice) = lock.withLock {
        var attempt = 0
        while (true) {
            // State is read again on every attempt, so a retry after epoch_taken builds on the
            // epoch that beat ours.
            val current = refreshKeysIfNeeded(linkedState())
            // If the device id is already trusted, its identity is replaced by the claimed one.
            val roster = current.trusted + (device.id to device.identity)
            // The new epoch is one past the trusted epoch. The server refuses it with epoch_taken
            // if another device used it first.
            val next = current.trustedEpoch + 1
            val freshKey = SyncCrypto.b64(SyncCrypto.newKey())

            val keys = JSONArray()
            // Every key we hold, sealed for the new device.
            current.keys.forEach { (epoch, key) ->
                keys.put(
                    JSONObject()
                        .put("device", device.id)
                        .put("epoch", epoch)
                        .put("sealed", handOver(current, device.id, device.identity, epoch, key, null)),
                )
            }
            // The new epoch's key, sealed for everyone on the roster.
            roster.forEach { (id, identity) ->
                keys.put(
                    JSONObject()
                        .put("device", id)
                        .put("epoch", next)
                        .put("sealed", handOver(current, id, identity, next, freshKey, roster)),
                )
            }

            try {
                api.rpc(
                    "sync_approve_device",
                    JSONObject()
                        .put("linking_device", current.deviceId)
                        .put("device", device.id)
                        .put("keys", keys),
                )
            } catch (e: SharingApi.ApiException) {
                // The epoch was taken meanwhile: start over, a few times at most.
                if (e.code == "epoch_taken" && attempt++ < 3) continue
                // Reached on any other API error, or on epoch_taken after three retries (four
                // tries in all).
                throw e
            }
            // Local state changes only after the server has accepted the keys, so a failed call
            // leaves it untouched.
            save(
                current.copy(
                    keys = current.keys + (next to freshKey),
                    epoch = next,
                    trusted = roster,
                    trustedEpoch = next,
                ),
            )
            return@withLock
        }
    }


    private fun linkedState(): State {
        val s = state()
        // A device linked under a different user counts as not linked.
        if (s == null || !s.linked || s.userId != api.userId())
            throw IOException("Sync isn't on for this device.")
        return s
    }
}
