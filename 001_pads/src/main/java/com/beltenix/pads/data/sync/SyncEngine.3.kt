package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.sync.LinkCodes
import com.beltenix.pads.sync.SafetyCodes
import com.beltenix.pads.sync.SyncCrypto
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class SyncEngine(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
) {
    private val lock = Mutex()
    private val _status = MutableStateFlow(SyncStatus())
    private var joining: JoinSession? = null

    class SyncAlreadyOnException :
        IOException("Sync is already on for your account. Link this device from your other device instead.")

    /**
     * Turns sync on with this device as the first and only member: a fresh
     * epoch-1 key is sealed to this device and handed to the server.
     */
    suspend fun startHere() {
        /**
         * The mutex keeps device reads, registration and saves from interleaving with another sync
         * call.
         */
        lock.withLock {
            var s = device()
            // A device removed from the account needs a fresh identity before it can register again.
            if (register(s) == "removed") {
                s = newDevice(s.userId).also { save(it) }
                register(s)
            }
            val key = SyncCrypto.b64(SyncCrypto.newKey())
            val roster = mapOf(s.deviceId to s.identity)
            val sealed = handOver(s, s.deviceId, s.identity, 1, key, roster)
            try {
                api.rpc(
                    "sync_start",
                    JSONObject().put("device", s.deviceId).put("sealed_key", sealed),
                )
            } catch (e: SharingApi.ApiException) {
                // Only this code gets the friendlier exception; every other API error is rethrown
                // unchanged.
                if (e.code == "sync_already_on") throw SyncAlreadyOnException()
                throw e
            }
            // Local state is saved only after the server accepts, so a failed start leaves this
            // device off and the new key is discarded.
            s = s.copy(
                on = true,
                keys = mapOf(1 to key),
                epoch = 1,
                cursor = 0L,
                roster = roster,
                gen = 1,
            )
            save(s)
            platform.raw { db -> queueAll(db) }
            _status.value = SyncStatus(true, DeviceSyncLabel.SYNCING, s.name)
        }
    }

    /**
     * Publishes a one-time link code for another device to join with, committing
     * to this device's identity so the joiner can verify it later.
     */
    suspend fun offerLink(): LinkOffer = lock.withLock {
        var s = device()
        when (register(s)) {
            "linked" -> throw IOException("This device is already linked.")
            "removed" -> {
                s = newDevice(s.userId).also { save(it) }
                register(s)
            }
        }
        val code = LinkCodes.generate()
        val session = JoinSession(SafetyCodes.nonce())
        val until = api.rpc(
            "sync_offer_link",
            JSONObject()
                .put("device", s.deviceId)
                .put("code_hash", LinkCodes.hash(code))
                .put("commit", SafetyCodes.commit(s.identity, session.nonce)),
        ).toString().trim('"')
        // The session is kept only once the server accepts the offer; its nonce is needed later to
        // open the commitment.
        joining = session
        LinkOffer(code, parseTime(until))
    }
}
