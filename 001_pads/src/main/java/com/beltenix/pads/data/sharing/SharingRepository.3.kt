package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.SharingIdentityEntity
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class SharingRepository internal constructor(
    private val db: () -> PadsDatabase,
    private val api: SharingApi,
    private val pins: KeyPins,
    // (deviceId, label) of this phone.
    private val phone: suspend () -> Pair<String, String>,
) {
    private val _status = MutableStateFlow(SharingStatus(api.enabled))
    private var lastHousekeeping = 0L

    // ---- Delete my account ------------------------------------------
    /**
     * Permanently delete this account server-side, then drop the local shares,
     * sign out and clear the key pins. If the RPC fails, local data stays so
     * the user can retry.
     */
    suspend fun deleteAccount() {
        // The server call comes first, so if it throws, nothing below runs and the local shares,
        // session and pins are kept.
        api.rpc("delete_my_account")
        db().sharing().deleteAllShares()
        api.signOut()
        pins.clear()
        _status.value = SharingStatus(api.enabled)
    }

    // ---- Identity keys ------------------------------------------------
    /** This phone's device keyset — created once, then reused forever. */
    internal suspend fun keys(): SharingKeys {
        val dao = db().sharing()
        val existing = dao.identity()
        // Returning the stored keyset keeps this phone's public key the same across calls.
        if (existing != null) return SharingKeys.fromPrivate(existing.privateKeyset)
        val fresh = SharingKeys.generate()
        dao.saveIdentity(
            SharingIdentityEntity(
                privateKeyset = fresh.privateKeyset,
                publicKey = fresh.publicKey,
                createdAt = System.currentTimeMillis(),
            ),
        )
        return fresh
    }

    /** This phone's signing keyset — created once, on first read for an identity that lacks one. */
    internal suspend fun signingKeys(): SigningKeys {
        val dao = db().sharing()
        // With no identity row yet, keys() creates one, which the !! then relies on.
        val row = dao.identity() ?: run { keys(); dao.identity()!! }
        // A blank value means the row has no signing keyset yet.
        if (row.signingKeyset.isNotBlank()) return SigningKeys.fromPrivate(row.signingKeyset)
        val fresh = SigningKeys.generate()
        // copy() keeps the existing device keyset and public key unchanged.
        dao.saveIdentity(row.copy(signingKeyset = fresh.privateKeyset, signingPublicKey = fresh.publicKey))
        return fresh
    }

    /**
     * The periodic housekeeping pass: publishes the signing public key,
     * registers/refreshes this phone's device row, and asks the server to purge
     * this user's old conversations. Throttled to once per 6 hours; `force`
     * bypasses the throttle. Every step swallows failure.
     */
    private suspend fun housekeeping(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // 6 * 60 * 60 * 1000 = 21,600,000 ms. lastHousekeeping starts at 0, so the first call on
        // each instance runs.
        if (!force && now - lastHousekeeping < 6 * 60 * 60 * 1000) return
        // Set before the steps run, so failed steps wait for the next window unless forced.
        lastHousekeeping = now
        // Publish the signing public key.
        runCatching {
            val me = me()
            val sig = signingKeys()
            api.update("profiles?id=${SharingApi.eq(me)}", JSONObject().put("signing_key", sig.publicKey))
        }
        // Register / refresh this phone's device row.
        runCatching {
            val (deviceId, label) = phone()
            if (deviceId.isNotBlank()) {
                // Upsert refreshes the existing row on later runs. The label is capped at 60
                // characters.
                api.insert("devices", JSONObject().put("id", deviceId).put("user_id", me()).put("label", label.take(60)).put("key_fingerprint", ItemCrypto.fingerprint(keys().publicKey)), upsert = true)
            }
        }
        // Best-effort purge of this user's old conversations.
        runCatching { api.rpc("purge_my_old_conversation") }
    }

}
