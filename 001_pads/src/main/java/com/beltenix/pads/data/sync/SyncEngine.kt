package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.sync.SyncCrypto
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class SyncEngine internal constructor(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
) {
    /** Convenience for the real backend; the SyncBackend seam stays internal to this module. */
    constructor(api: SharingApi, platform: SyncPlatform) : this(SharingSyncBackend(api), platform)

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
                linked = saved.linked,
                label = if (saved.linked) DeviceSyncLabel.SYNCED else DeviceSyncLabel.OFF,
                name = saved.name,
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

    companion object {
        const val FILE_PART = 786432
    }
}
