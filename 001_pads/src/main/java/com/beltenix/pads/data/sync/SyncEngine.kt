package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.data.sharing.SharingKeys
import com.beltenix.pads.data.sharing.SigningKeys
import com.beltenix.pads.sync.Decision
import com.beltenix.pads.sync.Hlc
import com.beltenix.pads.sync.Incoming
import com.beltenix.pads.sync.KeyKind
import com.beltenix.pads.sync.LinkCodes
import com.beltenix.pads.sync.LocalRow
import com.beltenix.pads.sync.Merge
import com.beltenix.pads.sync.SafetyCodes
import com.beltenix.pads.sync.SyncCrypto
import com.beltenix.pads.sync.SyncTable
import com.beltenix.pads.sync.SyncTables
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client-side sync orchestration: this device's identity keys, epoch key hand-over and receipt.
 * The cryptography happens here; the [api] only carries the sealed results.
 *
 * Moves sealed operations between this device and the backend, and reports the outcome through [status].
 *
 * The SQL side of synchronization. It reads local state and applies inbound changes
 * inside the enclosing transaction.
 */
class SyncEngine internal constructor(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
) {
    /** Convenience for the real backend; the SyncBackend seam stays internal to this module. */
    constructor(api: SharingApi, platform: SyncPlatform) : this(SharingSyncBackend(api), platform)

    /** Guards changes to the sync state. */
    private val lock = Mutex()
    private val _status = MutableStateFlow(SyncStatus())
    val status: StateFlow<SyncStatus> = _status

    /** The join in progress, if any. */
    private var joining: JoinSession? = null

    /** How many rows the last pull left out. */
    @Volatile
    private var lastLeftOut = 0

    /**
     * Init blocks and property initializers run in source order, so this runs before columnCache
     * below is assigned and must not touch it.
     */
    init {
        // Show the saved link state at start-up.
        val saved = state()
        // With no saved state, status keeps the default SyncStatus().
        if (saved != null) {
            _status.value = SyncStatus(
                on = saved.linked,
                label = if (saved.linked) DeviceSyncLabel.SYNCED else DeviceSyncLabel.OFF,
                deviceName = saved.name,
                lastSyncAt = saved.lastSyncAt,
            )
        }
    }

    /** Known column names per table. */
    private val columnCache = mutableMapOf<String, Set<String>>()

    /**
     * Saved as JSON under short keys; renaming a key in toJson without matching fromJson loses
     * that field from saved state.
     */
    private data class State(
        val userId: String,
        val deviceId: String,
        val name: String,
        val keyset: String,
        val publicKey: String,
        val signKeyset: String,
        val signPublic: String,
        val linked: Boolean = false,
        /** epoch number → base64 key for that epoch. */
        val keys: Map<Int, String> = emptyMap(),
        val epoch: Int = 0,
        val cursor: Long = 0L,
        val lastSyncAt: Long = 0L,
        /** Trusted devices: id → identity. */
        val trusted: Map<String, String> = emptyMap(),
        val trustedEpoch: Int = 0,
        /** A key rotation this device still owes, if any. */
        val rotationOwed: String? = null,
    ) {
        /** This device's public identity: "publicKey.signPublic". */
        val identity: String get() = "$publicKey.$signPublic"

        /** Throws if this device has no key for the epoch. */
        fun key(e: Int = epoch): ByteArray = SyncCrypto.unb64(
            keys[e] ?: throw IOException("This device doesn't have the sync key yet."),
        )

        /** The key of the oldest epoch this device holds, else of the current epoch. */
        fun rowKeyKey(): ByteArray = key(keys.keys.minOrNull() ?: epoch)

        // JSON object keys are strings, so epoch numbers are written as decimal text, e.g. 3
        // becomes "3".
        fun toJson(): String = JSONObject().put("u", userId).put("d", deviceId)
            .put("n", name).put("k", keyset).put("p", publicKey)
            .put("sk", signKeyset).put("sp", signPublic).put("l", linked)
            .put("keys", JSONObject().also { o ->
                keys.forEach { (e, k) -> o.put(e.toString(), k) }
            })
            .put("e", epoch).put("c", cursor).put("t", lastSyncAt)
            .put("trust", JSONObject().also { o ->
                trusted.forEach { (e, k) -> o.put(e, k) }
            })
            .put("te", trustedEpoch)
            .put("owed", rotationOwed ?: JSONObject.NULL)
            .toString()

        companion object {
            fun fromJson(text: String): State {
                val o = JSONObject(text)
                // A missing "keys" or "trust" object reads as empty; a non-numeric epoch key makes
                // toInt throw.
                val ks = o.optJSONObject("keys") ?: JSONObject()
                val tr = o.optJSONObject("trust") ?: JSONObject()
                // Missing u, d, k, p, sk or sp makes getString throw; other fields fall back to
                // "", false or 0. optString returns "" for a missing "owed" and "null" for JSON
                // null, so both read back as null.
                return State(
                    userId = o.getString("u"), deviceId = o.getString("d"),
                    name = o.optString("n"), keyset = o.getString("k"),
                    publicKey = o.getString("p"), signKeyset = o.getString("sk"),
                    signPublic = o.getString("sp"), linked = o.optBoolean("l"),
                    keys = ks.keys().asSequence().associate { it.toInt() to ks.getString(it) },
                    epoch = o.optInt("e"), cursor = o.optLong("c"), lastSyncAt = o.optLong("t"),
                    trusted = tr.keys().asSequence().associateWith { tr.getString(it) },
                    trustedEpoch = o.optInt("te"),
                    rotationOwed = o.optString("owed").takeIf { it.isNotBlank() && it != "null" },
                )
            }
        }
    }

    /**
     * Unparseable stored state counts as absent, so device() then creates a fresh identity.
     */
    private fun state(): State? = platform.readState()?.let { runCatching { State.fromJson(it) }.getOrNull() }

    private fun save(s: State) {
        platform.writeState(s.toJson())
    }

    private fun me(): String = api.userId() ?: throw SharingApi.SignedOutException()

    private fun newDevice(user: String) : State {
        val sharing = SharingKeys.generate()
        val signing = SigningKeys.generate()
        return State(
            userId = user,
            deviceId = UUID.randomUUID().toString(),
            name = platform.defaultDeviceName().take(60),
            keyset = sharing.privateKeyset, publicKey = sharing.publicKey,
            signKeyset = signing.privateKeyset, signPublic = signing.publicKey,
        )
    }

    /** Loads this install's device identity, creating and persisting it when missing or for another user. */
    private suspend fun device(): State {
        val user = me()
        return state()?.takeIf { it.userId == user } ?: newDevice(user).also { save(it) }
    }

    /** Registers this device's public key server-side; returns the server's reply without quotes. */
    private suspend fun register(s: State): String {
        val body = JSONObject()
            .put("device", s.deviceId).put("device_name", s.name)
            .put("device_platform", platform.platform).put("key", s.identity)
        return api.rpc("sync_register_device", body).toString().trim('"')
    }

    // ---- Key wrapping (cross-device epoch key distribution) ----

    private fun keyContext(userId: String, deviceId: String, epoch: Int) =
        "pads-sync-key-v2:$userId:$deviceId:$epoch"

    /** Wrap the epoch key for another device `to`; sign `{v,u,to,e,k,by,r,prev}` with this device's signing key. */
    private fun handOver(
        s: State, to: String, toIdentity: String, epoch: Int, key: String,
        roster: Map<String, String>?,
    ): String {
        val p = JSONObject().put("v", 2).put("u", s.userId).put("to", to).put("e", epoch).put("k", key).put("by", s.deviceId)
        if (roster != null) {
            p.put("r", JSONObject().also { r -> roster.forEach { (k, v) -> r.put(k, v) } })
            p.put("prev", rosterHash(s.trusted))
        }
        // The payload is serialized once, and this exact string is both signed and embedded, so
        // the receiver verifies the same bytes without re-serializing the JSON.
        val ps = p.toString()
        val signed = SigningKeys.fromPrivate(s.signKeyset).sign("pads-sync-key-v2\n$ps".toByteArray())
        val env = JSONObject().put("p", ps).put("s", SyncCrypto.b64(signed)).toString()
        // The context names the recipient device and epoch. It must match what receive() builds
        // from its own deviceId, or decryption fails.
        return SharingKeys.encryptFor(publicOf(toIdentity), env.toByteArray(), keyContext(s.userId, to, epoch))
    }

    private class Received(val epoch: Int, val key: String, val by: String, val roster: Map<String, String>?, val prev: String?)

    private fun rosterHash(roster: Map<String, String>): String {
        /**
         * Entries are sorted so the hash does not depend on map order: {b=2, a=1} hashes the text
         * "a=1\nb=2".
         */
        val text = roster.toSortedMap().entries.joinToString("\n") { "${it.key}=${it.value}" }
        return SyncCrypto.hex(sha256(text.toByteArray()))
    }

    /** Open + verify a wrapped hand-over. Returns null unless it decrypts AND is signed by one of
     * [signers] AND is bound to this user/device/epoch. */
    private fun receive(
        s: State, epoch: Int, sealed: String, signers: Map<String, String>,
    ): Received? = runCatching {
        val env = JSONObject(
            String(SharingKeys.fromPrivate(s.keyset).decrypt(sealed, keyContext(s.userId, s.deviceId, epoch)))
        )
        val ps = env.getString("p")
        val p = JSONObject(ps)
        val by = p.getString("by")
        val signer = signers[by] ?: return null   // signer not trusted
        val ok = SigningKeys.verify(signOf(signer), SyncCrypto.unb64(env.getString("s")), "pads-sync-key-v2\n$ps".toByteArray())
        // A valid signature alone is not enough: the payload must also name this user, this device
        // and this epoch, so a hand-over meant for another device or epoch is rejected.
        if (!ok || p.getString("u") != s.userId || p.getString("to") != s.deviceId || p.getInt("e") != epoch) return null
        val roster = p.optJSONObject("r")?.let { r -> r.keys().asSequence().associateWith { k -> r.getString(k) } }
        // optString gives "" when "prev" is missing; blank is treated as no previous roster.
        Received(epoch, p.getString("k"), by, roster, p.optString("prev").takeIf { it.isNotBlank() })
    }.getOrNull()

    /**
     * Identity is "public.signing". With no dot this yields "".
     */
    private fun signOf(identity: String) = identity.substringAfter('.', "")

    private fun publicOf(identity: String) = identity.substringBefore('.')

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
                linked = true,
                keys = mapOf(1 to key),
                epoch = 1,
                cursor = 0L,
                trusted = roster,
                trustedEpoch = 1,
            )
            save(s)
            platform.raw { queueAll() }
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
            trusted = newest.roster,
            trustedEpoch = newest.epoch,
        )
        platform.raw { wipeLocal() }
        save(s)
        joining = null
        platform.invalidate(SyncTables.ALL.map { it.name }.toSet())
        _status.value = SyncStatus(true, DeviceSyncLabel.SYNCING, s.name)
        true
    }

    /** Progress of one device-linking session. */
    private class JoinSession(
        val nonce: String,
        var linkingId: String? = null,
        var linkingIdentity: String? = null,
        var linkingNonce: String? = null,
        var revealed: Boolean = false,
    )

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

    suspend fun devices(): List<SyncDeviceInfo> {
        val s = state()
        val rows = api.select(
            "sync_devices?select=id,name,platform,status,last_seen_at&status=neq.removed&order=created_at"
        )
        return (0 until rows.length())
            .map { rows.getJSONObject(it) }
            .map {
                SyncDeviceInfo(
                    id = it.getString("id"),
                    name = it.optString("name"),
                    platform = it.optString("platform"),
                    status = it.optString("status"),
                    lastSeen = parseTime(it.optString("last_seen_at")),
                    thisDevice = it.getString("id") == s?.deviceId,
                )
            }
            // Linked devices this device trusts (all linked ones when unpaired), plus this device itself.
            .filter { it.status == "linked" && (s == null || !s.linked || it.id in s.trusted) || it.thisDevice }
    }

    suspend fun rename(name: String) = lock.withLock {
        // Trimmed and capped at 60 characters; a blank name falls back to the platform default.
        val s = device().copy(name = name.trim().take(60).ifBlank { platform.defaultDeviceName() })
        // Saved locally before registering, so if register throws, the new name persists but the
        // status flow keeps the old one.
        save(s)
        register(s)
        _status.value = _status.value.copy(deviceName = s.name)
    }

    suspend fun remove(deviceId: String) {
        lock.withLock {
            val s = linkedState()
            // Removing this device sends only the RPC, with no removal mark and no key rotation.
            if (s.deviceId == deviceId) {
                api.rpc("sync_remove_device", JSONObject().put("linking_device", s.deviceId).put("device", deviceId))
            } else {
                // Remember the pending removal before the keys are rotated away from that device.
                val local = s.copy(rotationOwed = deviceId)
                save(local)
                api.rpc("sync_remove_device", JSONObject().put("linking_device", local.deviceId).put("device", deviceId))
                // Runs only after the RPC returns; if it throws, the saved removal mark remains.
                rotate(local)
            }
        }
    }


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

    private class RemovedHere : IOException("This device was removed from your other device, so it no longer syncs.")

    /**
     * Pull then push, once, under the lock. Failures are reported through the status instead of
     * being thrown; cancellation is passed on.
     */
    suspend fun syncNow() {
        val start = state() ?: return
        // A state saved under another account is never synced. The call returns before taking the
        // lock and without changing status.
        if (!start.linked || api.userId() != start.userId) return
        lock.withLock {
            _status.value = _status.value.copy(on = true, label = DeviceSyncLabel.SYNCING, deviceName = start.name)
            try {
                // Keys first, then any owed rotation, then pull and push; when the push sent
                // something, pull and push once more.
                var s = refreshKeysIfNeeded(start)
                if (s.rotationOwed != null) s = rotate(s)
                s = pull(s)
                if (push(s)) {
                    s = pull(s)
                    push(s)
                }
                // Prefer the stored state when there is one.
                val merged = state() ?: s
                val done = merged.copy(lastSyncAt = System.currentTimeMillis())
                save(done)
                // Read and reset together, so each skipped count is reported in exactly one
                // message.
                val skipped = lastLeftOut
                lastLeftOut = 0
                _status.value = SyncStatus(
                    on = true,
                    label = DeviceSyncLabel.SYNCED,
                    deviceName = done.name,
                    lastSyncAt = done.lastSyncAt,
                    waiting = waiting(),
                    problem = if (skipped > 0) {
                        "$skipped change" + (if (skipped == 1) "" else "s") +
                            " from elsewhere couldn't be checked, so PADS left " +
                            (if (skipped == 1) "it" else "them") + " out."
                    } else {
                        null
                    },
                )
            } catch (e: RemovedHere) {
                // Caught ahead of the IOException handler because RemovedHere is an IOException.
                // Sync stops but local data is kept.
                stopSyncingKeepData(start, e.message)
            } catch (e: SharingApi.ApiException) {
                if (e.code == "not_linked") {
                    // Either sync was turned off everywhere, or only this device was removed.
                    // One availability read tells them apart: no devices left means sync was
                    // turned off; any device left means this one was removed.
                    val turnedOff = runCatching {
                        // If this read fails, the result defaults to false, so the device is
                        // reported as removed rather than sync turned off.
                        api.select("sync_devices?select=id&limit=1").length() == 0
                    }.getOrDefault(false)
                    stopSyncingKeepData(
                        start,
                        if (turnedOff) "Sync was turned off from your other device. Everything here stays."
                        else "This device was removed from your other device, so it no longer syncs.",
                    )
                    // Returns from syncNow because withLock is inline, so the ATTENTION status
                    // below is never set for this case.
                    return
                }
                _status.value = _status.value.copy(label = DeviceSyncLabel.ATTENTION, problem = e.message, waiting = waiting())
            } catch (_: SharingApi.OfflineException) {
                // Being offline is not shown as an error. The label becomes SAVED and any earlier
                // message is cleared.
                _status.value = _status.value.copy(label = DeviceSyncLabel.SAVED, problem = null, waiting = waiting())
            } catch (e: SharingApi.SignedOutException) {
                _status.value = _status.value.copy(
                    label = DeviceSyncLabel.ATTENTION,
                    problem = "Sign in again to keep syncing.",
                    waiting = waiting(),
                )
            } catch (e: IOException) {
                _status.value = _status.value.copy(label = DeviceSyncLabel.ATTENTION, problem = e.message, waiting = waiting())
            } catch (e: CancellationException) {
                // Rethrown so cancellation reaches the caller instead of being turned into a
                // status by the catch-all below.
                throw e
            } catch (_: Exception) {
                _status.value = _status.value.copy(
                    label = DeviceSyncLabel.ATTENTION,
                    problem = "Something went wrong while syncing. PADS will try again.",
                    waiting = waiting(),
                )
            }
        }
    }

    private suspend fun stopSyncingKeepData(s: State, message: String?) {
        /**
         * Unlinking is saved first; a failed outbox clear is ignored.
         */
        save(s.copy(linked = false))
        runCatching { platform.raw { clearOutbox() } }
        _status.value = SyncStatus(waiting = waiting(), problem = message, removed = true)
    }

    /** Re-read the waiting count into the status (not connected ⇒ no-op). */
    suspend fun refreshWaiting() {
        val s = state()
        if (s?.linked != true) return
        val n = waiting()
        // Pending items downgrade SYNCED to SAVED.
        _status.value = _status.value.copy(waiting = n, label = if (n > 0 && _status.value.label == DeviceSyncLabel.SYNCED) DeviceSyncLabel.SAVED else _status.value.label)
    }

    /**
     * Any failure reads as zero waiting.
     */
    private suspend fun waiting(): Int = runCatching { platform.raw { outboxCount() }.toInt() }.getOrDefault(0)

    private suspend fun refreshKeysIfNeeded(start: State): State {
        var s = start
        val rows = api.select("sync_keys?device_id=" + SharingApi.eq(s.deviceId) + "&select=epoch,sealed")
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

    /**
     * Push the outbox in batches, at most 500 rounds.
     *
     * Returns whether any change was turned down by the server.
     */
    private suspend fun push(s: State): Boolean {
        var iterations = 0
        while (iterations++ < 500) {
            val (found, batch) = platform.raw { pushRequest(s) }
            if (found == 0) return false

            // An empty batch while changes remain still uses up one of the 500 rounds.
            if (batch.isEmpty()) continue
            // Files go up before the changes that refer to them.
            for (p in batch) p.file?.let { uploadFile(s, it.first, it.second) }

            // A reply that is not an object, or has no "older" array, counts as nothing turned
            // down.
            val ack = (api.rpc(
                "sync_push",
                JSONObject()
                    .put("device", s.deviceId)
                    .put("changes", JSONArray().apply { batch.forEach { put(it.change) } }),
            ) as? JSONObject)?.optJSONArray("older") ?: JSONArray()
            val turnedDown = (0 until ack.length()).map { ack.getString(it) }.toSet()

            platform.raw { markPushed(batch, turnedDown, s) }
            // Turn-downs are recorded first; the loop then stops at the first such batch.
            if (turnedDown.isNotEmpty()) return true
        }
        return false
    }

    /** The next outbox batch in table order (targets before the rows that refer to them), sealed. */
    private suspend fun RawTx.pushRequest(s: State): Pair<Int, List<Prepared>> {
        val rows = query("SELECT * FROM sync_rows WHERE dirty = 1 ORDER BY ${SyncSql.ORDER_SQL} LIMIT ?", listOf(300L))
        return rows.size to rows.mapNotNull { prepare(this, s, it) }
    }

    /**
     * Marks the accepted changes sent. A row edited again since it was read keeps its newer
     * modifiedAt and stays dirty; turned-down rows stay dirty for the next round.
     */
    private suspend fun RawTx.markPushed(batch: List<Prepared>, turnedDown: Set<String>, s: State) {
        for (p in batch) {
            if (p.change.getString("k") in turnedDown) continue
            exec(
                "UPDATE sync_rows SET dirty = 0, hlc = ?, fileEpoch = COALESCE(?, fileEpoch) " +
                    "WHERE tbl = ? AND pk = ? AND modifiedAt = ?",
                listOf(p.hlc.encode(), if (p.file != null) s.epoch.toLong() else null, p.tbl, p.pk, p.modifiedAt),
            )
        }
    }

// --- encode (local row → one encrypted change) -----------------------------------------------

 /** Result of [prepare]: one sealed change, plus (for file tables) the file name and file key. */
 private class Prepared(
  val tbl: String,
  val pk: String,
  val uid: String,
  val hlc: Hlc,
  val modifiedAt: Long,
  val change: JSONObject,
  val file: Pair<String, String>?, // (fileName, file key)
 )

 /** Returns null when the table is unknown or no UID can be found; the row is then marked clean. */
 private suspend fun prepare(tx: RawTx, s: State, row: Map<String, Any?>): Prepared? {
  val tbl = row["tbl"] as String
  val pk = row["pk"] as String
  val table = SyncTables.named(tbl) ?: run {
   // The row is marked clean so an unknown table is not picked up again on the next pass.
   tx.exec("UPDATE sync_rows SET dirty = 0 WHERE tbl = ? AND pk = ?", listOf(tbl, pk)); return null
  }
  val deleted = ((row["deleted"] as? Long) ?: 0) == 1L
  val values = if (deleted) null else tx.readRow(table, pk)
  val uid = (row["uid"] as? String) ?: tx.uidFor(table, pk, values) ?: run {
   // The row is marked clean here too: without a UID there is no row key to send it under.
   tx.exec("UPDATE sync_rows SET dirty = 0 WHERE tbl = ? AND pk = ?", listOf(tbl, pk)); return null
  }
  val payload = JSONObject().put("v", 1).put("t", tbl).put("u", uid).put("d", values == null)
  var file: Pair<String, String>? = null
  if (values != null) {
   val r = JSONObject()
   values.forEach { (col, v) ->
    if (table.kind == KeyKind.AUTO && col in table.key) return@forEach // local key, not synced
    val target = SyncTables.refTarget(table, col, values)
    when {
     target != null && v != null -> {
      val refUid = tx.uidOfLocal(target, v.toString())
      // References travel as "@column" holding the target's UID, or NULL when the target has no
      // UID.
      r.put("@$col", refUid ?: JSONObject.NULL)
     }
     table.hasFile && col == "fileName" -> r.put(col, "") // the local file name is not sent
     else -> r.put(col, v ?: JSONObject.NULL)
    }
   }
   payload.put("r", r)
   if (table.hasFile) {
    val fileKey = SyncCrypto.fileKey(s.rowKeyKey(), uid)
    payload.put("f", fileKey)
    val fileName = values["fileName"] as? String ?: ""
    if (fileName.isNotBlank()) {
     // If the file can't be read, "fh" is left out and the change is still sent.
     runCatching { platform.readFile(fileName) }.getOrNull()?.let { payload.put("fh", SyncCrypto.hex(sha256(it))) }
    }
    // The file is queued for upload only when its recorded fileEpoch differs from the current
    // epoch, so an unchanged file is not sent again.
    if (((row["fileEpoch"] as? Long) ?: 0).toInt() != s.epoch) file = fileName to fileKey
   }
  }
  val modifiedAt = (row["modifiedAt"] as? Long) ?: 0L
  val hlc = Hlc.forEdit(modifiedAt, s.deviceId, Hlc.decodeOrNull(row["hlc"] as? String))
  val rowKey = SyncCrypto.rowKey(s.rowKeyKey(), uid)
  /**
   * The AAD binds userId, row key and HLC, so the sealed change opens only under those same
   * values.
   */
  val aad = SyncCrypto.rowAad(s.userId, rowKey, hlc.encode())
  /**
   * The signature goes inside the sealed bytes, so the signer is hidden from anyone without the
   * key.
   */
  val sealed = SyncCrypto.seal(s.key(), signRow(s, payload.toString(), aad).toByteArray(), aad)
  val change = JSONObject().put("k", rowKey).put("e", s.epoch).put("h", hlc.encode()).put("d", sealed)
  return Prepared(tbl, pk, uid, hlc, modifiedAt, change, file)
 }

 private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

// --- signing (who actually changed what) ------------------------------------------------------

 /** Signed bytes: domain tag ‖ SHA-256(aad) ‖ payload. */
 private fun rowSigned(aad: String, payload: String): ByteArray =
  "pads-sync-row-v1\n".toByteArray() + sha256(aad.toByteArray()) + payload.toByteArray()

 private fun signRow(s: State, payload: String, aad: String): String {
  val sig = SigningKeys.fromPrivate(s.signKeyset).sign(rowSigned(aad, payload))
  return JSONObject().put("p", payload).put("b", s.deviceId).put("s", SyncCrypto.b64(sig)).toString()
 }

 /** Unwraps and verifies a row envelope against the trusted signers.
  * Returns the payload (annotated `_by` with the authenticated signer), or null when the
  * signer, format, or signature doesn't check out. */
 private fun verifiedRow(s: State, opened: String, aad: String): JSONObject? = runCatching {
  val o = JSONObject(opened)
  val by = o.getString("b")
  // Unknown signers are rejected before any signature check.
  val signer = s.trusted[by] ?: return@runCatching null
  val payload = o.getString("p")
  val ok = SigningKeys.verify(signOf(signer), SyncCrypto.unb64(o.getString("s")),
   rowSigned(aad, payload))
  if (ok) JSONObject(payload).put("_by", by) else null
 }.getOrNull()

    /** The local row of [t] with key [pk], or null. */
    private suspend fun RawTx.readRow(t: SyncTable, pk: String): Map<String, Any?>? =
        query("SELECT * FROM " + t.name + " WHERE " + SyncSql.whereKey(t), SyncSql.keyParts(pk, t)).firstOrNull()

    /** The sync uid of a local row, assigning one if the row exists but has none yet. */
    private suspend fun RawTx.uidOfLocal(tbl: String, pk: String): String? {
        val t = SyncTables.named(tbl) ?: return null
        // A stored uid wins, so random uids of auto-key rows stay stable.
        query("SELECT uid FROM sync_rows WHERE tbl = ? AND pk = ?", listOf(tbl, pk))
            .firstOrNull()?.get("uid")?.let { return it as String }
        readRow(t, pk) ?: return null
        return uidFor(t, pk, readRow(t, pk))
    }

    /**
     * Computes and records the uid of a row: random for auto keys, otherwise built from the key
     * parts with references replaced by the referenced rows' uids.
     */
    private suspend fun RawTx.uidFor(t: SyncTable, pk: String, values: Map<String, Any?>?): String? {
        val uid = if (t.kind == KeyKind.AUTO) {
            t.name + ":" + UUID.randomUUID()
        } else {
            if (values == null && t.refs.isNotEmpty()) return null
            val parts = SyncSql.keyParts(pk, t).mapIndexed { i, part ->
                val col = t.key[i]
                val target = values?.let { SyncTables.refTarget(t, col, it) }
                // This return leaves uidFor. If any referenced row has no uid, no uid is recorded.
                if (target != null) uidOfLocal(target, part) ?: return null else part
            }
            t.name + ":" + parts.joinToString("|")
        }
        exec(
            "INSERT INTO sync_rows (tbl, pk, uid, dirty, deleted, modifiedAt) VALUES (?, ?, ?, 0, 0, 0) ON CONFLICT (tbl, pk) DO UPDATE SET uid = excluded.uid",
            listOf(t.name, pk, uid)
        )
        return uid
    }

    /** Replaces the remote blob parts of [fileKey] with the sealed contents of [fileName]. */
    private suspend fun uploadFile(s: State, fileName: String, fileKey: String) {
        if (fileName.isBlank()) return
        val bytes = platform.readFile(fileName)
        // Files are split into parts of 786432 bytes each.
        val parts = maxOf(1, (bytes.size + FILE_PART - 1) / FILE_PART)
        if (parts > 40) throw IOException("A Toolbox file is too large to sync.")
        // Old parts are removed first so a shorter file leaves no stale trailing parts.
        api.delete("sync_blobs?file_key=" + SharingApi.eq(fileKey))
        for (i in 0 until parts) {
            val chunk = bytes.copyOfRange(i * FILE_PART, minOf(bytes.size, (i + 1) * FILE_PART))
            // The part index and last-part flag are bound into the associated data, so each part
            // belongs to one position of one file, and a trailing part is marked as the end.
            val sealed = SyncCrypto.seal(s.key(), chunk, SyncCrypto.fileAad(s.userId, fileKey, i, i == parts - 1))
            api.insert(
                "sync_blobs",
                JSONObject().put("file_key", fileKey).put("part", i).put("data", "${s.epoch}:$sealed")
            )
        }
    }

    /** The opened contents of [fileKey], or null if it has no parts or a part is missing. */
    private suspend fun downloadFile(s: State, fileKey: String): ByteArray? {
        val rows = api.select("sync_blobs?file_key=" + SharingApi.eq(fileKey) + "&select=part,data&order=part")
        if (rows.length() == 0) return null
        val out = ByteArrayOutputStream()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            // Parts must run 0, 1, 2… with no gap. A missing part makes the whole file
            // unavailable.
            if (row.getInt("part") != i) return null
            // Data is "epoch:sealed". The limit of 2 keeps any later colons in the sealed text,
            // and each part opens with the key of its own epoch.
            val (epoch, sealed) = row.getString("data").split(':', limit = 2).let { it[0].toInt() to it[1] }
            out.write(
                SyncCrypto.open(s.key(epoch), sealed, SyncCrypto.fileAad(s.userId, fileKey, i, i == rows.length() - 1))
            )
        }
        return out.toByteArray()
    }

    private suspend fun pull(start: State): State {
        var s = start
        val touched = linkedSetOf<String>()
        val removedFiles = mutableListOf<String>()
        var leftOut = 0
        var rounds = 0
        // At most 1000 rounds of 300 rows, so 300,000 rows per call.
        while (rounds++ < 1000) {
            val rows = api.rpc("sync_pull", JSONObject().put("device", s.deviceId)
                .put("after", s.cursor).put("max_rows", 300)) as? JSONArray ?: JSONArray()
            if (rows.length() == 0) break
            val changes = mutableListOf<Change>()
            var last = s.cursor
            // A row encrypted under a key we do not hold yet. It must not advance the
            // cursor.
            var blocked = false
            for (i in 0 until rows.length()) {
                val r = rows.getJSONObject(i)
                val seq = r.getLong("seq")
                // Our own rows advance the cursor but are never applied again.
                if (r.optString("device_id") == s.deviceId) { last = max(last, seq); continue }
                val epoch = r.getInt("epoch")
                if (epoch !in s.keys) s = refreshKeysIfNeeded(s)
                // Breaking before this row's seq enters `last` keeps the cursor just behind it, so
                // the next pull starts at this row once the key arrives; earlier rows in the batch
                // are still applied and saved.
                if (epoch !in s.keys) { blocked = true; break }
                last = max(last, seq)
                val hlc = r.getString("hlc")
                val aad = SyncCrypto.rowAad(s.userId, r.getString("row_key"), hlc)
                // A row that will not open is counted and skipped.
                val plain = runCatching {
                    SyncCrypto.open(s.key(epoch), r.getString("data"), aad).toString(Charsets.UTF_8)
                }.getOrNull()
                // A row that fails verification gets one retry after refreshing the keys.
                var vr = if (plain == null) null else verifiedRow(s, plain, aad)
                if (vr == null && plain != null) {
                    s = refreshKeysIfNeeded(s)
                    vr = verifiedRow(s, plain, aad)
                }
                // A row whose row key or table prefix does not match its content is dropped.
                if (vr != null) {
                    val u = vr.optString("u")
                    val t = vr.optString("t")
                    if (SyncCrypto.rowKey(s.rowKeyKey(), u) != r.getString("row_key") || !u.startsWith("$t:")) vr = null
                }
                if (vr == null) { leftOut++; continue }
                changes += Change(seq, vr.getString("_by"), Hlc.decode(hlc), vr)
            }
            applyAll(s, changes, touched, removedFiles)
            // The cursor is saved only after the batch is applied, so a failure in between
            // re-pulls those rows instead of skipping them.
            s = s.copy(cursor = last)
            save(s)
            if (blocked) {
                _status.value = _status.value.copy(
                    problem = "Waiting for a new key from your other device.")
                break
            }
        }
        applyAll(s, emptyList(), touched, removedFiles)
        // A failed file deletion is ignored.
        for (p in removedFiles) runCatching { platform.deleteFile(p) }
        if (touched.isNotEmpty()) platform.invalidate(touched)
        // A pull with no skipped rows leaves the previous count in place.
        if (leftOut > 0) lastLeftOut = leftOut
        return s
    }

    private class Change(
        val seq: Long,
        val fromDevice: String,
        val hlc: Hlc,
        val payload: JSONObject,
    ) {
        /**
         * optString gives "" when the key is absent.
         */
        val table: String get() = payload.optString("t")
        val uid: String get() = payload.optString("u")
    }

    private suspend fun applyAll(
        s: State,
        changes: List<Change>,
        touched: MutableSet<String>,
        removedFiles: MutableList<String>,
    ) {
        val pending = platform.raw { pendingChanges() }
        if (changes.isEmpty() && pending.isEmpty()) return
        val all = changes + pending
        val files = fetchFiles(s, all)

        // One transaction for the whole batch.
        platform.raw {
            // While applying is set the capture triggers stay quiet: remote writes are not edits.
            exec("UPDATE sync_flags SET applying = 1 WHERE id = 1")
            // Pending rows are read again inside the transaction, so the batch applies the queue
            // as it stands then, not the earlier read used for downloads.
            for (c in changes + pendingChanges()) {
                applyRemote(s, c, files, removedFiles)
                touched += c.table
            }
            retryPending(s, files, touched, removedFiles)
            exec("UPDATE sync_flags SET applying = 0 WHERE id = 1")
        }
    }

    /** Applies one change, or queues it in `sync_pending` until what it refers to has arrived. */
    private suspend fun RawTx.applyRemote(
        s: State, c: Change, files: Map<String, String>, removedFiles: MutableList<String>,
    ) {
        val res = applyChange(s, c, files, force = false) ?: return defer(c)
        exec("DELETE FROM sync_pending WHERE uid = ?", listOf(c.uid))
        res.second?.let { removedFiles += it }
    }

    /** Changes queued in `sync_pending`; rows whose payload no longer parses are skipped. */
    private suspend fun RawTx.pendingChanges(): List<Change> =
        query("SELECT payload FROM sync_pending").mapNotNull { row ->
            runCatching {
                val stored = JSONObject(row["payload"] as String)
                Change(
                    stored.getLong("seq"),
                    stored.optString("from"),
                    Hlc.decode(stored.getString("hlc")),
                    stored.getJSONObject("p"),
                )
            }.getOrNull()
        }

    private suspend fun fetchFiles(s: State, changes: List<Change>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (c in changes) {
            val f = c.payload.optString("f")
            // Changes with no file key, or flagged `d`, need no download.
            if (f.isBlank() || c.payload.optBoolean("d")) continue
            // Skip if we already have it.
            val have = platform.raw {
                query(
                    "SELECT fileName AS path FROM resources WHERE id = (SELECT pk FROM sync_rows WHERE tbl = ? AND uid = ?)",
                    listOf(c.table, c.uid),
                ).firstOrNull()?.get("path") as? String
            }
            if (!have.isNullOrBlank()) continue
            // A failed download leaves the key out of the map, and the change is still applied.
            val bytes = runCatching { downloadFile(s, f) }.getOrNull() ?: continue
            // The payload's `fh` (plaintext sha-256) must match the fetched bytes.
            val declared = c.payload.optString("fh")
            // Without a declared hash the bytes are never saved.
            if (declared.isBlank()) continue
            if (SyncCrypto.hex(sha256(bytes)) != declared) continue
            out[f] = platform.saveFile(bytes)
        }
        return out
    }

    /** Queues a change in `sync_pending` for a later round; a newer payload
     *  for the same uid replaces the queued one. */
    private suspend fun RawTx.defer(c: Change) {
        // Same keys that pendingChanges parses back.
        val stored = JSONObject().put("seq", c.seq).put("from", c.fromDevice)
            .put("hlc", c.hlc.encode()).put("p", c.payload)
        // On insert `tries` starts at 0. On conflict only the payload is replaced, so the retry
        // count carries over.
        exec(
            "INSERT INTO sync_pending (uid, payload, tries) VALUES (?, ?, 0) " +
                "ON CONFLICT (uid) DO UPDATE SET payload = excluded.payload",
            listOf(c.uid, stored.toString()),
        )
    }

    /**
     * Retries every buffered change in `sync_pending`, passing over the table again while a
     * pass applied at least one change (at most three passes). Returns at once when the table
     * is empty. A change already tried 20 times or more is applied with `force` set.
     */
    private suspend fun RawTx.retryPending(
        s: State, files: Map<String, String>,
        touched: MutableSet<String>, removedFiles: MutableList<String>,
    ) {
        // At most three passes over the pending table.
        repeat(3) {
            val pendRows = query("SELECT uid, payload, tries FROM sync_pending")
            if (pendRows.isEmpty()) return
            var progressed = false
            for (pr in pendRows) {
                val py = JSONObject(pr["payload"] as String)
                val change = Change(
                    py.getLong("seq"), py.optString("from"),
                    Hlc.decode(py.getString("hlc")), py.getJSONObject("p"),
                )
                // A missing or non-Long tries value counts as zero attempts.
                val tries = (pr["tries"] as? Long) ?: 0L
                val force = tries >= 20L
                val res = applyChange(s, change, files, force)
                if (res != null) {
                    exec("DELETE FROM sync_pending WHERE uid = ?", listOf(change.uid))
                    touched += res.first
                    res.second?.let { removedFiles += it }
                    progressed = true
                } else {
                    // Failed attempts add up across passes and calls, so a change that keeps
                    // failing is applied with force once its count reaches 20.
                    exec("UPDATE sync_pending SET tries = tries + 1 WHERE uid = ?", listOf(change.uid))
                }
            }
            // Stop here when nothing was applied, since only an applied change can let an earlier
            // failure succeed on another pass.
            if (!progressed) return  // fixpoint
        }
    }

    /**
     * Apply one change: resolve its references, merge, write, and map its uid. Returns the table
     * name with the file to delete (deleted files), or null when a reference target or the
     * record's file is missing and [force] is not set.
     */
    private suspend fun RawTx.applyChange(
            state: State,
            change: Change,
            files: Map<String, String>,
            force: Boolean
    ): Pair<String, String?>? {
        // Unknown tables count as handled with no file, so the change is not retried.
        val table = SyncTables.named(change.table) ?: return change.table to null
        val deleted = change.payload.optBoolean("d")

        // 1. Resolve references to local ids.
        val columns = columnsOf(table.name)
        val values: MutableMap<String, Any?>? =
                if (deleted) {
                    null
                } else {
                    // A live change without an "r" object is treated as handled and writes
                    // nothing.
                    val payload = change.payload.optJSONObject("r") ?: return table.name to null
                    val out = linkedMapOf<String, Any?>()
                    for (key in payload.keys()) {
                        if (key.startsWith("@")) {
                            val column = key.substring(1)
                            // Only columns that exist locally are kept. An "@col" key carries a
                            // uid that is turned into the local pk.
                            if (!columns.contains(column)) continue // column not present locally
                            val target = payload.opt(key)
                            val resolved =
                                    if (target is String) {
                                        val hit =
                                                query(
                                                                "SELECT pk FROM sync_rows WHERE uid = ?",
                                                                listOf(target)
                                                        )
                                                        .firstOrNull()
                                                        ?.get("pk") as?
                                                        String
                                        // Reference target not mapped yet: give up on this
                                        // change unless forced.
                                        if (hit == null && !force) return null
                                        // A numeric pk is bound as a Long, any other as its text.
                                        // When forced and the target is unmapped, the column is
                                        // written as null.
                                        hit?.toLongOrNull() ?: hit
                                    } else null
                            out[column] = resolved
                        } else {
                            // On file tables the payload's fileName is ignored. The local name
                            // comes only from [files] below.
                            if (columns.contains(key) && (!table.hasFile || key != "fileName")
                            ) {
                                out[key] = jsonValue(payload.opt(key))
                            }
                        }
                    }
                    // The record's file: looked up by the payload's file key.
                    if (table.hasFile) {
                        val name = files[change.payload.optString("f")]
                        if (name != null) out["fileName"] = name
                    }
                    out
                }

        // 2. Current state of this record here.
        var meta =
                query("SELECT * FROM sync_rows WHERE uid = ?", listOf(change.uid)).firstOrNull()
        if (meta == null &&
                        table.kind == KeyKind.NATURAL &&
                        values != null
        ) { // natural keys: bind by key
            // With no uid mapping yet, a natural-key row already present here is matched by its
            // key. The incoming change then merges with it instead of being inserted twice.
            val pkValue = SyncSql.pkOf(table, values)
            meta =
                    query("SELECT * FROM sync_rows WHERE tbl = ? AND pk = ?", listOf(table.name, pkValue))
                            .firstOrNull()
        }
        // When there is no mapping and no natural key, pk is null and write inserts a new row.
        val pk: String? = (meta?.get("pk") as? String)
            ?: if (table.kind == KeyKind.NATURAL && values != null) SyncSql.pkOf(table, values) else null
        val local = pk?.let { readRow(table, it) }
        val localRow =
                if (meta == null && local == null) null
                else
                        LocalRow(
                                hlc = Hlc.decodeOrNull(meta?.get("hlc") as? String),
                                dirty = ((meta?.get("dirty") as? Long) ?: 0L) == 1L,
                                modifiedAt = (meta?.get("modifiedAt") as? Long) ?: 0,
                                deleted = ((meta?.get("deleted") as? Long) ?: 0L) == 1L,
                                values = local,
                        )

        // 3. Decision.
        val decision = Merge.decide(
                table,
                localRow,
                Incoming(change.hlc, deleted, values)
        )
        // File tables: a change without a usable file is only applied when forced.
        if (table.hasFile && !deleted && values != null) {
            // Keep an existing local file over the incoming one.
            val localFile = local?.get("fileName") as? String
            // This runs after the decision, so Merge.decide still saw the incoming fileName.
            if (!localFile.isNullOrBlank()) values["fileName"] = localFile
            else if ((values["fileName"] as? String).isNullOrBlank() && !force) return null
        }
        var mergedNotes = false
        when (decision) {
            Decision.SKIP -> return table.name to null
            Decision.KEEP_BOTH -> {
                // The local version moves to a fresh uid; the incoming change becomes a new row.
                val localPk = pk ?: return table.name to null
                // The uid is prefixed with the table name and marked dirty, so the local copy goes
                // out as a separate record.
                val randomUid = "${table.name}:${UUID.randomUUID()}"
                exec(
                        "UPDATE sync_rows SET uid = ?, dirty = 1 WHERE tbl = ? AND pk = ?",
                        listOf(randomUid, table.name, localPk)
                )
                // Visible marker so the kept local copy can be told apart in the app.
                val label = table.label
                if (label != null && label in columns) {
                    // For example, a label "Call the bank" with state.name "Tablet" becomes "Call the
                    // bank (from Tablet)".
                    exec(
                            "UPDATE ${table.name} SET $label = $label || ? " +
                                            "WHERE ${SyncSql.whereKey(table)}",
                            listOf(" (from ${state.name})") +
                                    SyncSql.keyParts(localPk, table)
                    )
                }
                val written = write(table, null, values!!, columns)
                markApplied(table.name, written, change.uid, change.hlc, deleted = false)
                return table.name to null
            }
            Decision.MERGE_NOTES -> {
                if (!deleted && local != null) {
                    for (column in table.textCols) {
                        if (column in values!! || column in local) {
                            values[column] =
                                    Merge.mergeNotes(
                                            local[column]?.toString().orEmpty(),
                                            values[column]?.toString().orEmpty()
                                    )
                        }
                    }
                    // The merged text differs from both sides, so the row is marked dirty and sent
                    // back out.
                    mergedNotes = true
                }
            }
            Decision.APPLY -> {}
        }

        // 4. Write.
        if (deleted) {
            // Read the local file name before the row is deleted.
            val file = if (table.hasFile) local?.get("fileName") as? String else null
            // With no local pk there is nothing to delete, and the uid is not mapped.
            pk?.let {
                exec(
                        "DELETE FROM ${table.name} WHERE ${SyncSql.whereKey(table)}",
                        SyncSql.keyParts(it, table)
                )
                markApplied(table.name, it, change.uid, change.hlc, deleted = true)
            }
            // The caller deletes this file. It is null for tables without files or when no local
            // row existed.
            return table.name to file
        }
        val merged = values!!
        val written = write(table, pk, merged, columns)
        markApplied(
                table.name,
                written,
                change.uid,
                change.hlc,
                deleted = false,
                dirty = mergedNotes
        )
        return table.name to null
    }

    /** Write a row's non-key columns, insert-or-update by kind. Columns the database lacks
     * are skipped, so they are omitted from the INSERT and the schema defaults (or NULL) apply. */
    private suspend fun RawTx.write(t: SyncTable, pk: String?, values: Map<String, Any?>, columns: Set<String>): String {
        // For AUTO tables the key columns are dropped here, and the id is bound separately below.
        val cols = values.keys.filter { it in columns && (t.kind != KeyKind.AUTO || it !in t.key) }
        val args = cols.map { values[it] }
        return if (t.kind == KeyKind.AUTO && pk != null && readRow(t, pk) != null) {
            exec("UPDATE ${t.name} SET ${cols.joinToString { "$it = ?" }} WHERE id = ?", args + pk)
            pk
        } else if (t.kind == KeyKind.AUTO) {
            // cold create: carry the origin's id as a plain column.
            val allCols = if (pk != null) listOf("id") + cols else cols
            // pk must parse as a Long, or toLong() throws NumberFormatException.
            val allArgs = if (pk != null) listOf<Any?>(pk.toLong()) + args else args
            val id = insert(
                "INSERT INTO ${t.name} (${allCols.joinToString()}) VALUES (${allCols.joinToString { "?" }})",
                allArgs,
            )
            id.toString()
        } else {
            // Key columns stay in cols here, so a row with the same key is replaced rather than
            // duplicated.
            exec(
                "INSERT OR REPLACE INTO ${t.name} (${cols.joinToString()}) VALUES (${cols.joinToString { "?" }})",
                args,
            )
            SyncSql.pkOf(t, values)
        }
    }

    // Mark a row as applied. A uid belongs to only one row, so any other row holding it is
    // detached first; the incoming change carries the canonical uid.
    private suspend fun RawTx.markApplied(tbl: String, pk: String, uid: String?, hlc: Hlc, deleted: Boolean, dirty: Boolean = false) {
        // With a null uid, "uid = ?" matches no row in SQL, so nothing is detached.
        exec(
            "UPDATE sync_rows SET uid = NULL WHERE uid = ? AND NOT (tbl = ? AND pk = ?)",
            listOf(uid, tbl, pk),
        )
        // A new row always records the current time, but an existing row's modifiedAt changes only
        // when the change is dirty.
        exec(
            "INSERT INTO sync_rows (tbl, pk, uid, hlc, dirty, deleted, modifiedAt) VALUES (?, ?, ?, ?, ?, ?, ?) " +
            "ON CONFLICT (tbl, pk) DO UPDATE SET uid = excluded.uid, hlc = excluded.hlc, dirty = excluded.dirty, deleted = excluded.deleted, " +
            "modifiedAt = CASE WHEN excluded.dirty = 1 THEN excluded.modifiedAt ELSE sync_rows.modifiedAt END",
            listOf(tbl, pk, uid, hlc.encode(), if (dirty) 1L else 0L, if (deleted) 1L else 0L, System.currentTimeMillis()),
        )
    }

    // Column names of a table, cached per table.
    private suspend fun RawTx.columnsOf(table: String): Set<String> =
        columnCache[table] ?: query("PRAGMA table_info($table)")
            .mapNotNull { it["name"] as? String }
            .toSet()
            .also { columnCache[table] = it }

    /**
     * Values are narrowed to Long, Double, String or null for binding. For example, true becomes
     * 1L, Int 5 becomes 5L and a Float becomes a Double.
     */
    private fun jsonValue(v: Any?): Any? = when {
        v == null || v == JSONObject.NULL -> null
        v is Boolean -> if (v) 1L else 0L
        v is Int -> v.toLong()
        v is Long || v is Double || v is String -> v
        v is Number -> v.toDouble()
        else -> v.toString()
    }

    // Schema setup: creates the sync tables and triggers and sets the enabled flag.
    suspend fun RawTx.setUp(enable: Boolean) {
        // prepare runs this on every call, so these statements run again against an existing
        // schema.
        SyncSql.TABLES.forEach { exec(it) }
        SyncTables.ALL.forEach { t -> SyncSql.triggers(t).forEach { exec(it) } }
        // applying is cleared on every setup, whether enabling or disabling.
        exec("UPDATE sync_flags SET enabled = ?, applying = 0 WHERE id = 1", listOf(if (enable) 1L else 0L))
        if (!enable) {
            // switching a profile off disposes its sync state outright.
            exec("DELETE FROM sync_rows")
            exec("DELETE FROM sync_pending")
        }
    }

    /** Turns journaling on and queues every existing row for upload. */
    private suspend fun RawTx.queueAll() {
        setUp(true)
        SyncTables.ALL.forEach { exec(SyncSql.markAll(it)) }
    }

    /**
     * Empties the synced tables before a joined account's data arrives. Journaling is off while
     * they empty, so the deletes never go out as tombstones.
     */
    private suspend fun RawTx.wipeLocal() {
        setUp(false)
        SyncTables.ALL.asReversed().forEach { exec("DELETE FROM ${it.name}") }
        setUp(true)
    }

    /** Stops journaling and empties the outbox; the data stays. */
    private suspend fun RawTx.clearOutbox() = setUp(false)

    /** Rows still waiting to be sent. */
    private suspend fun RawTx.outboxCount(): Long =
        query("SELECT COUNT(*) AS n FROM sync_rows WHERE dirty = 1").firstOrNull()?.get("n") as? Long ?: 0L

    // Reconcile before reading out; no-op for an unlinked profile.
    suspend fun prepare() {
        val s = state()
        if (s == null || !s.linked) return
        platform.raw { setUp(true) }
    }

    /** Parses an offset timestamp, optionally wrapped in quotes; returns 0 when it cannot be parsed. */
    private fun parseTime(s: String): Long = runCatching {
        // Timestamps without a zone offset fail to parse and yield 0.
        java.time.OffsetDateTime.parse(s.trim('"')).toInstant().toEpochMilli()
    }.getOrDefault(0L)

    companion object {
        const val FILE_PART = 786432
    }
}
