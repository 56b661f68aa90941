package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ShareEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class SharingRepository(
    private val db: () -> PadsDatabase,
    private val api: SharingApi,
    private val pins: KeyPins,
    private val readFile: suspend (String) -> ByteArray? = { null },
    private val phone: suspend () -> Pair<String, String> = { "" to "" },
) {
    private val _status = MutableStateFlow(
        SharingStatus(api.enabled, api.session()?.email, api.session()?.userId),
    )
    val status: StateFlow<SharingStatus> = _status

    private val syncLock = Mutex()
    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing

    private var lastHousekeeping = 0L

    // ─── Sharing ──────────────────────────────────────────────────────────

    val shares: Flow<List<ShareEntity>>
        get() = db().sharing().observeShares()

    val overview: Flow<SyncOverview>
        get() = combine(shares, syncing) { list, busy -> SyncOverview(list, busy) }

    internal fun me(): String =
        api.session()?.userId ?: throw SharingApi.SignedOutException()

    suspend fun sendCode(email: String) {
        // Trimmed and lowercased the same way as in verifyCode, so both calls use one address.
        api.sendCode(email.trim().lowercase())
    }

    suspend fun verifyCode(email: String, code: String, displayName: String) {
        // Keep only digits, so a code pasted as "123 456" or "123-456" is sent as "123456".
        val normalized = code.filter { it.isDigit() }
        val session = api.verifyCode(email.trim().lowercase(), normalized)
        // Publish our profile row with both public keys: the encryption key
        // and the signing key.
        val keys = keys()
        val signing = signingKeys()
        api.insert(
            "profiles",
            JSONObject()
                .put("id", session.userId)
                .put("display_name", displayName.trim().take(40))
                .put("public_key", keys.publicKey)
                .put("signing_key", signing.publicKey)
                .put("key_updated_at", java.time.Instant.now().toString()),
            upsert = true,
        )
        // Reached only after the profile upsert succeeds; if it throws, status keeps the previous
        // email and user id.
        _status.value = _status.value.copy(email = session.email, userId = session.userId, error = null)
        housekeeping(force = true)
        refresh()
    }

    suspend fun updateDisplayName(name: String) {
        api.update(
            "profiles?id=${SharingApi.eq(me())}",
            JSONObject().put("display_name", name.trim().take(40)),
        )
    }

    suspend fun signOut() {
        // Flush one more push first (best effort).
        runCatching { sync() }
        // Best effort: remove this device's row from the server.
        runCatching {
            // A blank id, as from the default phone(), skips the delete; any failure here is
            // swallowed so sign-out still runs.
            val deviceUuid = phone().first.takeIf { it.isNotBlank() }
            if (deviceUuid != null) {
                api.delete(
                    "devices?id=" + SharingApi.eq(deviceUuid),
                )
            }
        }
        // Not wrapped, so a failure here propagates and leaves the status below unchanged.
        api.signOut()
        _status.value = SharingStatus(api.enabled)
    }

    /**
     * True when signed out while a share is still waiting for its revocation
     * to be pushed, which needs a sign-in.
     */
    suspend fun stopsWaitingForSignIn(): Boolean {
        // While signed in, the pending revocation can still be pushed, so nothing is waiting.
        if (api.session() != null) return false
        return db().sharing().shares()
            .any { it.state() == SyncState.PENDING_REVOKE }
    }
}
