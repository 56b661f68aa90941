package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.GoalEntity
import com.beltenix.pads.data.db.HabitEntity
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ShareEntity
import com.beltenix.pads.data.db.ShareSummaryEntity
import com.beltenix.pads.data.db.SharingIdentityEntity
import com.beltenix.pads.data.db.TaskEntity
import com.beltenix.pads.data.db.WeightEntity
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.GoalHorizon
import com.beltenix.pads.domain.GoalStatus
import com.beltenix.pads.domain.HabitSchedule
import com.beltenix.pads.domain.HabitScheduleSpec
import com.beltenix.pads.domain.Impact
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.PeriodSummary
import com.beltenix.pads.domain.ScheduleType
import com.beltenix.pads.domain.TaskState
import com.beltenix.pads.domain.TrendPeriod
import com.beltenix.pads.domain.WeightStatus
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** The sync state of one share, parsed from its column. */
fun ShareEntity.state(): SyncState = SyncState.from(syncState)

/** The label for the card. */
fun ShareEntity.label(syncing: Boolean): SyncLabel = when (state()) {
    // Settled states ignore syncing. Only pending states switch between SYNCING and SAVED.
    SyncState.SYNCED -> SyncLabel.SYNCED
    SyncState.ATTENTION -> SyncLabel.ATTENTION
    else -> if (syncing) SyncLabel.SYNCING else SyncLabel.SAVED
}

/** Page size for a conversation. */
const val CONVERSATION_PAGE = 200

class SharingRepository(
    private val db: () -> PadsDatabase,
    private val api: SharingApi,
    private val pins: KeyPins,
    private val readFile: suspend (String) -> ByteArray = ::shareRefusal,
    private val phone: suspend () -> Pair<String, String> = ::emptyPair,
) {
    private val _status = MutableStateFlow(
        SharingStatus(api.enabled, api.session()?.email, api.session()?.userId),
    )
    val status: StateFlow<SharingStatus> = _status

    private val syncLock = Mutex()
    /** True while we're pushing shared-item changes. */
    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing

    private var lastHousekeeping = 0L

    // ─── Sharing ──────────────────────────────────────────────────────────

    val shares: Flow<List<ShareEntity>>
        get() = db().sharing().observeShares()

    val overview: Flow<SyncOverview?>
        get() = combine(shares, syncing) { list, busy -> sharingOverview(list, busy) }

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
                .put("key_updated_at", Instant.now().toString()),
            upsert = true,
        )
        // Reached only after the profile upsert succeeds; if it throws, status keeps the previous
        // email and user id.
        _status.value = _status.value.copy(email = session.email, userId = session.userId, problem = null)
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

    /** Reload mentorships, surface key changes, and prune shares of closed rows. */
    suspend fun refresh(): SharingStatus {
        if (!api.enabled || api.session() == null) {
            _status.value = SharingStatus(enabled = api.enabled)
            return _status.value
        }
        _status.value = _status.value.copy(loading = true)
        try {
            val raw = api.rpc("list_mentorships",
                JSONObject().put("page_size", 200))
            // A reply that isn't an array becomes an empty list, which drops every local share
            // below.
            val list = (raw as? JSONArray ?: JSONArray()).let { arr ->
                (0 until arr.length()).map { mentorshipFrom(arr.getJSONObject(it)) }
            }

            // No pin store yet: start one before reading the pins.
            if (pins.all() == null) pins.startOver()
            // Snapshot taken once, so pins set during this loop stay invisible to it: a contact
            // seen for the first time pins both keys in the same pass.
            val snapshot = pins.all() ?: mutableMapOf()
            val resetting = snapshot.containsKey(KeyPins.RESETTING)
            val warn = mutableSetOf<String>()
            // Only active rows are pin-checked; pruning below uses isOpen instead.
            for (m in list.filter { it.status == "active" }) {
                val pinned = snapshot[m.id]
                // While a reset is pending, unpinned contacts are flagged for
                // verification instead of being trusted on first use.
                if (resetting && pinned == null) {
                    warn.add(m.id)
                    continue
                }
                m.otherPublicKey?.let { key ->
                    val fp = ItemCrypto.fingerprint(key)
                    if (pinned == null) pins.set(m.id, fp)      // first sight: TOFU
                    else if (pinned != fp) warn.add(m.id)       // key changed: MITM signal
                }
                // Signing-key pins mirror the encryption-key ones; a pinned
                // signing key that is no longer published also counts as a change.
                if (m.otherSigningKey == null && snapshot.containsKey("sig:" + m.id)) {
                    warn.add(m.id)
                }
                m.otherSigningKey?.let { key ->
                    val fp = ItemCrypto.fingerprint(key)
                    val pinnedSig = snapshot["sig:" + m.id]
                    // A signing pin is only created with the encryption pin, so a contact pinned
                    // before signing keys existed can't silently gain one.
                    if (pinnedSig == null && pinned == null) {
                        // Neither key pinned yet: trust on first use.
                        pins.set("sig:" + m.id, fp)
                    } else if (pinnedSig == null) {
                        // Encryption key already pinned but no signing pin:
                        // surface it as a changed key.
                        warn.add(m.id)
                    } else if (pinnedSig != fp) {
                        warn.add(m.id)                          // signing key changed: MITM signal
                    }
                }
            }
            // The reset marker survives until a pass flags no active contact, so flagged contacts
            // keep being surfaced.
            if (resetting && warn.isEmpty()) pins.remove(KeyPins.RESETTING)

            // Drop local shares whose mentorship is no longer open.
            val openIds = list.filter { it.isOpen }.map { it.id }.toSet()
            db().sharing().shares().filter { it.mentorshipId !in openIds }.forEach {
                db().sharing().deleteShare(it.itemType, it.itemId)
            }

            val crypto = db().sharing().identity()
            val myCode = crypto?.publicKey?.let { ItemCrypto.safetyCode(it, crypto.signingPublicKey) }
            _status.value = _status.value.copy(mentorships = list, loading = false, problem = null,
                keyChanged = warn, mySafetyCode = myCode)
            // A failing housekeeping pass doesn't fail the refresh.
            runCatching { housekeeping(force = false) }
        } catch (_: SharingApi.SignedOutException) {
            // Signed out: don't leave the screen spinning.
            _status.value = SharingStatus(enabled = api.enabled)
        } catch (e: Exception) {
            // Keeps the last loaded mentorships on failure; only the spinner and error change.
            _status.value = _status.value.copy(loading = false, problem = e.message)
        }
        return _status.value
    }

    /**
     * A missing "id" throws here and lands in the generic catch, failing the whole refresh; a
     * missing "kind" reads as "invite".
     */
    private fun mentorshipFrom(o: JSONObject): Mentorship = Mentorship(
        o.getString("id"),
        o.optString("role"),
        o.optString("status"),
        o.optStringOrNull("other_id"),
        o.optString("other_name"),
        o.optStringOrNull("other_email"),
        o.optStringOrNull("other_public_key"),
        o.optStringOrNull("invite_expires_at")?.let { millis(it) },
        o.optStringOrNull("accepted_at")?.let { millis(it) },
        o.optStringOrNull("kind") ?: "invite",
        o.optStringOrNull("other_signing_key"),
    )

    /**
     * Null when the contact has published no encryption key.
     */
    fun safetyCodeOf(m: Mentorship): String? =
        m.otherPublicKey?.let { ItemCrypto.safetyCode(it, m.otherSigningKey) }

    /** Throws while the partner's key is marked as changed and hasn't been re-confirmed. */
    private fun requireTrustedKey(m: Mentorship) {
        if (m.id in status.value.keyChanged) {
            throw IllegalStateException(
                "${m.otherName.ifBlank { null } ?: "Their"}'s security key has changed. " +
                    "Check with them, then confirm it in My People.",
            )
        }
    }

    /** Pin the partner's current key fingerprints as the ones to trust and clear the key-changed flag. */
    suspend fun confirmKey(m: Mentorship) {
        // Without a public key nothing is pinned, the key-changed flag stays set and no sync runs.
        val key = m.otherPublicKey ?: return
        pins.set(m.id, ItemCrypto.fingerprint(key))
        // The "sig:" prefix keeps the signing-key pin separate from the encryption-key pin for the
        // same mentorship.
        m.otherSigningKey?.let { pins.set("sig:${m.id}", ItemCrypto.fingerprint(it)) }
        // Dropping the id lets requireTrustedKey pass for this mentorship.
        _status.value = _status.value.copy(keyChanged = _status.value.keyChanged - m.id)
        sync()
    }

    /** Count updates since [sinceMillis], leaving out mentees in [muted]. Returns null when signed out. */
    suspend fun checkUpdates(sinceMillis: Long, muted: Set<String> = emptySet()): SharingUpdates? {
        if (api.session() == null) return null
        // ISO-8601 UTC text; e.g. 0 becomes "1970-01-01T00:00:00Z".
        val since = Instant.ofEpochMilli(sinceMillis).toString()
        // Preferred: per-relationship, lets us drop updates from muted people.
        val rows = try {
            api.rpc("my_updates_by_mentorship", JSONObject().put("since", since)) as? JSONArray
        } catch (e: SharingApi.ApiException) {
            // Only a 404 (RPC absent) falls back to the aggregate call; any other API error
            // propagates.
            if (e.status != 404) throw e
            null
        }
        // A non-array response also yields null here and takes the fallback path.
        if (rows != null) {
            var u = SharingUpdates(0, 0, 0, 0, 0, 0)
            for (i in 0 until rows.length()) {
                val o = rows.getJSONObject(i)
                val asMentor = o.optString("my_role") == "mentor"
                // Muting applies only to rows where this user is the mentor; rows where they are
                // the mentee are always counted.
                if (asMentor && o.optString("mentorship_id") in muted) continue
                val nums = listOf("comments", "requests", "suggestions", "claims", "accepted", "shared", "messages")
                // Every counter, messages included, goes to fromMentees for mentor rows; e.g.
                // comments 2 and messages 3 add 5.
                val rowTotal = nums.sumOf { o.optInt(it) }
                u = u.copy(
                    comments = u.comments + o.optInt("comments"),
                    requests = u.requests + o.optInt("requests"),
                    suggestions = u.suggestions + o.optInt("suggestions"),
                    claims = u.claims + o.optInt("claims"),
                    accepted = u.accepted + o.optInt("accepted"),
                    shared = u.shared + o.optInt("shared"),
                    messages = u.messages + o.optInt("messages"),
                    fromMentees = u.fromMentees + if (asMentor) rowTotal else 0,
                )
            }
            return u
        }
        // Fallback when the per-relationship RPC is missing (404): aggregate RPC (no message count, no per-person mute).
        val o = (api.rpc("my_updates", JSONObject().put("since", since)) as? JSONArray)
            ?.optJSONObject(0) ?: return null
        // This path sets no message count, and fromMentees is requests + shared + accepted
        // whatever the role, so muted mentees are included.
        return SharingUpdates(
            comments = o.optInt("comments"),
            requests = o.optInt("requests"),
            suggestions = o.optInt("suggestions"),
            claims = o.optInt("claims"),
            accepted = o.optInt("accepted"),
            shared = o.optInt("shared"),
            fromMentees = o.optInt("requests") + o.optInt("shared") + o.optInt("accepted"),
        )
    }

    /** Create an invite code for a mentor to claim. */
    suspend fun createInvite(): Invite {
        // Throws if the response is not an array or is empty.
        val row = (api.rpc("create_mentor_invite") as JSONArray).getJSONObject(0)
        refresh()
        return Invite(row.getString("code"), millis(row.getString("expires_at")))
    }

    /**
     * (Mentor.) Offer a mentor relationship to a mentee: mint a code, not bound to anyone.
     * Share it out-of-band; the mentee enters it via [claimOffer].
     */
    suspend fun createOffer(): Invite {
        val row = (api.rpc("create_mentor_offer") as JSONArray).getJSONObject(0)
        refresh()
        return Invite(row.getString("code"), millis(row.getString("expires_at")))
    }

    /** (Mentor.) Claim a mentee's invite code. */
    suspend fun claim(code: String): ClaimResult =
        claimWith("claim_mentor_invite", "invite_code", code, "mentee_name")

    /** (Mentee.) Claim a mentor's offer code. Lands pending the mentor confirming. */
    suspend fun claimOffer(code: String): ClaimResult =
        claimWith("claim_mentor_offer", "offer_code", code, "mentor_name")

    private suspend fun claimWith(fn: String, param: String, code: String, nameField: String): ClaimResult {
        val row = try {
            (api.rpc(fn, JSONObject().put(param, code)) as JSONArray).getJSONObject(0)
        } catch (e: SharingApi.ApiException) {
            // Rate limiting becomes a result rather than an exception, and refresh is skipped on
            // any error.
            if (e.code.contains("too_many_attempts")) return ClaimResult.TooManyTries
            throw e
        }
        // A missing or unknown outcome maps to NotFound.
        val result = when (row.optString("outcome")) {
            "claimed" -> ClaimResult.Claimed(row.optString(nameField))
            "already_has_mentor" -> ClaimResult.AlreadyHasMentor
            "own_invite", "own_offer" -> ClaimResult.OwnCode
            "expired" -> ClaimResult.Expired
            else -> ClaimResult.NotFound
        }
        refresh()
        return result
    }

    /** Confirm or decline a pending mentor PAIRING: approve/deny the other party's claim. */
    suspend fun answerClaim(m: Mentorship, accept: Boolean) {
        val fn = if (m.isOffer) {
            "answer_offer_claim"      // mentor answering a mentee's claim
        } else {
            "answer_mentor_claim"     // mentee answering a mentor's invite claim
        }
        api.rpc(fn, JSONObject().put("mentorship", m.id).put("accept", accept))
        refresh()
    }

    suspend fun setStatus(m: Mentorship, status: String) {
        // Runs before any local change, so a failing call throws here and leaves local shares and
        // state untouched.
        api.rpc("set_mentorship_status",
            JSONObject().put("mentorship", m.id).put("new_status", status))
        // An ended mentorship no longer keeps its local shares.
        if (status == "ended") db().sharing().deleteSharesFor(m.id)
        refresh()
    }

    /** Withdraws an invite or offer nobody has taken up yet, by ending its tie. */
    suspend fun cancelInvite(m: Mentorship) = setStatus(m, "ended")

    suspend fun shareOf(type: ShareType, itemId: Long) =
        db().sharing().share(type.wire, itemId)

    /** Shares an item with the active mentor, or updates the existing share of it. */
    suspend fun share(type: ShareType, itemId: Long, permission: SharePermission): ShareOutcome {
        // A not-yet-confirmed revoke for this exact item blocks a fresh
        // grant; settle it inline (ordered) then create the new share.
        db().sharing().share(type.wire, itemId)?.let {
            if (it.state() == SyncState.PENDING_REVOKE) {
                sync()
                // Fails if the sync above could not clear the pending revoke, for example while
                // offline.
                check(db().sharing().share(type.wire, itemId) == null) {
                    "PADS is still stopping the earlier share of this. Try again once you're online."
                }
            }
        }
        val outcome = syncLock.withLock {
            // Falls back to refresh() when the cached status shows no active mentor.
            val mentorship = status.value.myMentor?.takeIf { it.status == "active" }
                ?: refresh().myMentor?.takeIf { it.status == "active" }
                ?: error("You don't have an active mentor to share with.")
            val mentorKey = mentorship.otherPublicKey
                ?: error("Your mentor needs to open PADS once before you can share.")
            requireTrustedKey(mentorship)
            // Read again under the lock, because the read above happened before the lock was
            // taken.
            val existing = db().sharing().share(type.wire, itemId)
            val content = contentFor(type, itemId) ?: error("That item no longer exists.")
            // Files above 12 MiB are refused
            if (type == ShareType.FILE && (content.file?.sizeBytes ?: 0L) > SharedFiles.MAX_BYTES) {
                throw SharedFiles.TooLargeException()
            }
            val now = System.currentTimeMillis()
            if (existing != null && existing.mentorshipId == mentorship.id &&
                existing.state() != SyncState.PENDING_REVOKE
            ) {
                // update in place, same recipient
                if (existing.permission == permission.wire) return@withLock ShareOutcome.UPDATED
                // first create is still unconfirmed: fold the update into the
                // pending create instead of queueing a separate update
                val nextState = if (existing.state() == SyncState.PENDING_CREATE)
                    // A create that is still unconfirmed stays PENDING_CREATE, so it is sent as
                    // one create carrying the new permission.
                    SyncState.PENDING_CREATE else SyncState.PENDING_UPDATE
                db().sharing().saveShare(
                    existing.copy(
                        permission = permission.wire,
                        syncState = nextState.name,
                        problem = "",
                        stateAt = now,
                    )
                )
                ShareOutcome.UPDATED
            } else {
                existing?.let {
                    // Another recipient (or the same one, silently revoked):
                    // confirm the delete, then reissue fresh below.
                    api.delete("shared_items?id=${SharingApi.eq(it.remoteId)}")
                    db().sharing().deleteShare(it.itemType, it.itemId)
                }
                // brand-new grant
                db().sharing().saveShare(
                    ShareEntity(
                        type.wire,
                        itemId,
                        UUID.randomUUID().toString(),
                        mentorship.id,
                        mentorship.otherId ?: "",
                        mentorship.otherName,
                        permission.wire,
                        ItemCrypto.b64(ItemCrypto.newKey()),
                        ItemCrypto.fingerprint(mentorKey),
                        "",
                        now,
                        now,
                        SyncState.PENDING_CREATE.name,
                        stateAt = now,
                    )
                )
                ShareOutcome.SHARED
            }
        }
        // push the change, then report whether the new share reached the server
        sync()
        // Only a brand-new grant can come back as SAVED_FOR_LATER; an update that has not synced
        // yet is still reported as UPDATED.
        return if (outcome == ShareOutcome.SHARED &&
            db().sharing().share(type.wire, itemId)?.state() != SyncState.SYNCED
        ) ShareOutcome.SAVED_FOR_LATER else outcome
    }

    // ---- shares ----

    suspend fun unshare(share: ShareEntity): Boolean {
        val gone = syncLock.withLock {
            // No stored row means nothing is left to revoke, so the share counts as already gone.
            val existing = db().sharing().share(share.itemType, share.itemId) ?: return@withLock true
            // PENDING_REVOKE queues the revoke for sync(); any earlier error message is cleared.
            db().sharing().saveShare(
                existing.copy(
                    syncState = "PENDING_REVOKE",
                    problem = "",
                    stateAt = System.currentTimeMillis(),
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
                                syncState = "ATTENTION",
                                problem = problemText(e),
                                stateAt = System.currentTimeMillis(),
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

    /** Reloads the mentorships, then pushes whatever shares are queued. */
    suspend fun pull() {
        refresh()
        sync()
    }

    // ---- Sync ----

    private suspend fun syncOne(s: ShareEntity, mentor: Mentorship?) {
        val dao = db().sharing()
        var state = s.state()
        // An interrupted first share reads as "needs attention" even though it simply
        // never reached the server. Resume it as a create rather than a failed edit.
        if (state == SyncState.ATTENTION && s.pushedHash.isEmpty()) state = SyncState.PENDING_CREATE
        val filter = "shared_items?id=${SharingApi.eq(s.remoteId)}"

        if (state == SyncState.PENDING_REVOKE) {
            api.delete(filter)
            // Local removal follows the server delete, so if the delete throws, the row stays and
            // the revoke is retried.
            dao.deleteShare(s.itemType, s.itemId)
            return
        }

        val type = ShareType.from(s.itemType) ?: return
        val content = contentFor(type, s.itemId) ?: run {
            // The item is gone locally; retire the share on the server and here.
            api.delete(filter)
            dao.deleteShare(s.itemType, s.itemId)
            return
        }
        val now = System.currentTimeMillis()
        // Skip shares that belong to any mentorship other than the one passed in, or when none is
        // given.
        val m = mentor?.takeIf { it.id == s.mentorshipId } ?: return

        // Never push to a key we have not re-confirmed after a change.
        if (status.value.keyChanged.contains(m.id)) {
            dao.saveShare(s.copy(
                syncState = "ATTENTION",
                problem = "${m.otherName}'s security key changed. Check it in My People before anything more is sent.",
                stateAt = now,
            ))
            return
        }
        if (m.status != "active") {
            // The server cannot act while the link is closed. Leave the work queued and say so.
            if (state == SyncState.PENDING_CREATE || state == SyncState.PENDING_UPDATE) {
                dao.saveShare(s.copy(problem = "Waiting: sharing with ${m.otherName} is paused.", stateAt = now))
            }
            return
        }

        val mentorKey = m.otherPublicKey ?: return
        val key = ItemCrypto.unb64(s.itemKey)
        val hash = content.hash()
        val recipientKey = ItemCrypto.fingerprint(mentorKey)
        val recipient = m.otherId.orEmpty()
        val signer = signingKeys()

        if (state == SyncState.PENDING_CREATE) {
            var created = true
            try {
                api.insert("shared_items", JSONObject()
                    .put("id", s.remoteId)
                    .put("owner_id", me())
                    .put("mentorship_id", m.id)
                    .put("recipient_id", m.otherId)
                    .put("item_type", type.wire)
                    .put("permission", s.permission)
                    .put("ciphertext", sealed(type, content, s, key, recipient, signer))
                    .put("wrapped_key", SharingKeys.encryptFor(mentorKey, key, ItemCrypto.keyContext(s.remoteId))))
            } catch (e: SharingApi.ApiException) {
                // A row with this id exists: a previous attempt did insert. Update it instead
                // of failing.
                if (e.status != 409 && !e.code.contains("duplicate")) throw e
                created = false
            }
            // The file upload runs on both the insert and the duplicate path.
            if (type == ShareType.FILE) uploadFile(s, key)
            // A fresh insert is version 1. After a duplicate, the version comes from the updated
            // row, or 0 if none came back.
            val version = if (!created) {
                api.updateReturning(filter, JSONObject()
                    .put("ciphertext", sealed(type, content, s, key, recipient, signer))
                    .put("permission", s.permission)).optJSONObject(0)?.optInt("version") ?: 0
            } else 1
            dao.saveShare(s.copy(
                recipientId = recipient, recipientName = m.otherName, recipientKeyFp = recipientKey,
                pushedHash = hash, syncState = "SYNCED", problem = "", remoteVersion = version, stateAt = now,
            ))
            return
        }

        // Only push what actually changed.
        val patch = JSONObject()
        // A zero remoteVersion forces the content push even when the hash matches what was last
        // pushed.
        val changedContent = hash != s.pushedHash || s.remoteVersion == 0
        if (changedContent) {
            patch.put("ciphertext", sealed(type, content, s, key, recipient, signer))
        }
        // A permission change must reach the server.
        if (state == SyncState.PENDING_UPDATE || state == SyncState.ATTENTION) patch.put("permission", s.permission)
        if (recipientKey != s.recipientKeyFp) {
            // They rotated their key; re-wrap for the new one.
            patch.put("wrapped_key", SharingKeys.encryptFor(mentorKey, key, ItemCrypto.keyContext(s.remoteId)))
        }
        if (patch.length() == 0) {
            // Nothing differs from the server; only the status is brought to SYNCED.
            if (state != SyncState.SYNCED) dao.saveShare(s.copy(syncState = "SYNCED", problem = "", stateAt = now))
            return
        }

        // Edit conflict: concurrent editors must not overwrite silently. Keep the other
        // device's version as a copy so nothing it wrote is lost, then layer ours on top.
        var note = ""
        // Optimistic lock: a remoteVersion of 0 means no known server version, so the update runs
        // unconditionally; otherwise an empty result means the row moved on or is gone.
        var updated = api.updateReturning(filter + if (s.remoteVersion > 0) "&version=eq.${s.remoteVersion}" else "", patch)
        if (updated.length() == 0) {
            val other = api.select("$filter&select=version,ciphertext")
            if (other.length() == 0) {
                // It was removed elsewhere while we still believed we shared it.
                dao.deleteShare(s.itemType, s.itemId)
                return
            }
            val theirVersion = other.getJSONObject(0).optInt("version")
            val theirContent = runCatching {
                val ct = other.getJSONObject(0).getString("ciphertext")
                val plain = ItemCrypto.open(key, ct, ItemCrypto.itemContext(s.remoteId))
                SignedItem.open(plain, SignedItem.context(s.remoteId, recipient), true) { sig, data ->
                    SigningKeys.verify(signer.publicKey, sig, data)
                }?.content
            }.getOrNull()
            // Their copy is kept only when it opens, passes the signature check and differs from
            // ours.
            if (theirContent != null && theirContent.hash() != hash) {
                keepOtherVersion(type, theirContent)?.let {
                    note = "Kept both versions: the copy from your other phone is saved as \"$it\"."
                }
            }
            // Store their version before the retry, so a failed retry still starts from it on the
            // next pass.
            dao.saveShare(s.copy(remoteVersion = theirVersion))
            // Retry once, with our version, never silently over theirs.
            patch.put("ciphertext", sealed(type, content, s, key, recipient, signer)).put("permission", s.permission)
            // The retry is pinned to their version. If it matches nothing again, return with
            // nothing marked synced so a later pass tries again.
            updated = api.updateReturning(filter + "&version=eq.$theirVersion", patch)
            if (updated.length() == 0) return
        }
        val newVersion = updated.optJSONObject(0)?.optInt("version") ?: 0
        dao.saveShare(s.copy(
            recipientKeyFp = recipientKey, pushedHash = hash, syncState = "SYNCED",
            problem = note, remoteVersion = newVersion, stateAt = now,
        ))
    }

    /**
     * SHA-256 of the resource's file as lowercase hex, or an empty string
     * when the resource no longer exists.
     */
    private suspend fun fileHash(resourceId: Long): String {
        val resource = db().resources().get(resourceId) ?: return ""
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two hex digits, negative bytes included, so the hash is always 64
        // characters.
        return digest.digest(readFile(resource.fileName)).joinToString("") { "%02x".format(it) }
    }

    /** Seals the shared resource's file with [key] and replaces its uploaded parts. */
    private suspend fun uploadFile(s: ShareEntity, key: ByteArray) {
        // error() throws IllegalStateException, and problemText shows its message to the user
        // unchanged.
        val resource = db().resources().get(s.itemId) ?: error("That file is no longer in your Toolbox.")
        val parts = SharedFiles.seal(key, s.remoteId, readFile(resource.fileName))
        // Old parts are deleted before inserting, so a file that now seals into fewer parts leaves
        // no higher-numbered parts behind.
        api.delete("shared_blobs?item_id=${SharingApi.eq(s.remoteId)}")
        parts.forEachIndexed { index, data ->
            api.insert("shared_blobs", JSONObject().put("item_id", s.remoteId).put("part", index)
                .put("owner_id", me()).put("data", data))
        }
    }

    /**
     * Saves their version as a separate local item and returns its title,
     * or null for types that can't be copied.
     */
    private suspend fun keepOtherVersion(type: ShareType, theirs: SharedContent): String? {
        // The title is cut to 100 characters before the 13-character suffix is added, so it is at
        // most 113.
        val title = theirs.title.take(100) + " (other copy)"
        val d = db()
        val now = System.currentTimeMillis()
        // An area title with no match falls back to the first LifeArea.
        val area = LifeArea.entries.firstOrNull { it.title == theirs.area } ?: LifeArea.entries.first()
        return when (type) {
            ShareType.GOAL -> {
                val why = theirs.lines.firstOrNull { it.startsWith("Why it matters: ") }?.removePrefix("Why it matters: ") ?: ""
                // Takes the first status whose label is a whole line; with no match the goal
                // starts as NOT_STARTED.
                val status = GoalStatus.entries.firstOrNull { s -> theirs.lines.any { it == s.label } }?.name ?: "NOT_STARTED"
                d.life().insertGoal(GoalEntity(title = title, category = area.name, why = why, status = status, createdAt = now, updatedAt = now))
                title
            }
            ShareType.HABIT -> {
                d.life().insertHabit(HabitEntity(category = area.name, name = title, scheduleType = "DAILY", createdDay = LocalDays.key(LocalDays.today()), createdAt = now))
                title
            }
            // The details keep the lines after the state and the due line, when there is one.
            ShareType.TASK -> { d.tasks().insert(TaskEntity(title = title, details = theirs.lines.drop(if (theirs.lines.getOrNull(1)?.startsWith("Due ") == true) 2 else 1).joinToString("\n"), state = "INBOX", createdAt = now, updatedAt = now)); title }
            // With no line matching an impact label, the level is 2.
            ShareType.NOTE -> { val impact = Impact.entries.firstOrNull { i -> theirs.lines.any { it == i.label } }; d.weights().insert(WeightEntity(title = title, impact = impact?.level ?: 2, status = "SET_DOWN", createdAt = now, updatedAt = now)); title }
            else -> null
        }
    }

    private fun problemText(e: Throwable): String = when (e) {
        is SharedFiles.TooLargeException -> e.message ?: ""
        is SharingApi.ApiException -> when {
            e.code.contains("storage_full") -> "Your shared files are full. Stop sharing a file to make room."
            e.code.contains("too_many_items") -> "You're sharing as much as PADS allows. Stop sharing something to make room."
            // The code checks run before the 403 test, so a 403 that carries one of these codes
            // still gets its own message.
            e.code.contains("slow_down") -> "The server asked PADS to slow down. It will try again shortly."
            // A 403 or a row-level security refusal means the other side no longer allows the write.
            e.status == 403 || e.code.contains("row-level security") -> "The server didn't accept this. Your mentor may have paused or ended sharing."
            else -> "The server didn't accept this. PADS will try again."
        }
        is IllegalStateException -> e.message ?: "Something went wrong. PADS will try again."
            else -> "Something went wrong. PADS will try again."
    }

    /**
     * Resolves the content to be shared, or null if there is nothing to share.
     */
    suspend fun contentFor(type: ShareType, id: Long): SharedContent? {
        // The database is resolved once per call, and every branch uses that same instance.
        val d = db()
        return when (type) {
            ShareType.GOAL -> {
                val goal = d.life().getGoal(id) ?: return null
                SharedContent(
                    type = type,
                    title = goal.title,
                    lines = listOfNotNull(
                        goal.why.takeIf { it.isNotBlank() }?.let { "Why it matters: $it" },
                        GoalStatus.from(goal.status).label,
                        GoalHorizon.from(goal.horizon).takeIf { it != GoalHorizon.NONE }?.label,
                    ),
                    area = LifeArea.from(goal.category).title,
                )
            }

            ShareType.HABIT -> {
                val habit = d.life().getHabit(id) ?: return null
                val today = LocalDays.today()
                // The window is 14 days including today: from is 13 days back, so index 0 is the
                // oldest day and index 13 is today.
                val from = today.minusDays(13)
                val done = d.life().entriesFor(habit.id, LocalDays.key(from))
                    .associateBy { it.localDay }
                // Days with no entry become an empty string, so the list always has exactly 14
                // slots, one per calendar day.
                val days = (0 until 14).map { i ->
                    done[LocalDays.key(from.plusDays(i.toLong()))]?.state ?: ""
                }
                SharedContent(
                    type = type,
                    title = habit.name,
                    lines = listOfNotNull(
                        HabitSchedule.describe(
                            HabitScheduleSpec(
                                ScheduleType.from(habit.scheduleType),
                                habit.weekdays,
                                habit.timesPerWeek,
                            )
                        ),
                        habit.cue.takeIf { it.isNotBlank() }?.let { "After I $it" },
                    ),
                    area = LifeArea.from(habit.category).title,
                    days = days,
                )
            }

            ShareType.TASK -> {
                val task = d.tasks().get(id) ?: return null
                SharedContent(
                    type = type,
                    title = task.title,
                    lines = listOfNotNull(
                        TaskState.from(task.state).label,
                        task.dueDay?.let { "Due ${LocalDays.shortLabel(LocalDays.parse(it))}" },
                        task.details.takeIf { it.isNotBlank() },
                    ),
                )
            }

            ShareType.NOTE -> {
                val weight = d.weights().get(id) ?: return null
                SharedContent(
                    type = type,
                    title = weight.title,
                    lines = listOfNotNull(
                        Impact.from(weight.impact).label,
                        WeightStatus.from(weight.status).label,
                        weight.nextStep.takeIf { it.isNotBlank() }?.let { "Next step: $it" },
                    ),
                )
            }

            ShareType.CHECKIN -> {
                // Check-ins have a single shareable item, id 1; any other id yields null.
                if (id != ShareType.CHECKINS_ID) return null
                val today = LocalDays.today()
                val from = today.minusDays(13)
                val entries = d.checkIns().between(LocalDays.key(from), LocalDays.key(today))
                    .associateBy { it.localDay }
                val moods = (0 until 14).map { i ->
                    entries[LocalDays.key(from.plusDays(i.toLong()))]?.mood
                        ?.takeIf { Mood.from(it) != null } ?: ""
                }
                // Energy counts run over every entry in the window, even those whose mood was
                // blanked. Levels with zero entries are left out, and the rest are listed in
                // reverse enum order.
                val recentEnergy = Energy.entries.reversed().mapNotNull { e ->
                    val n = entries.values.count { it.energy == e.name }
                    if (n > 0) "${e.label} $n" else null
                }
                SharedContent(
                    type = type,
                    title = "My check-ins",
                    lines = listOfNotNull(
                        "Checked in on ${moods.count { it.isNotEmpty() }} of the last 14 days",
                        recentEnergy.takeIf { it.isNotEmpty() }?.let {
                            "Energy: " + it.joinToString(" · ")
                        },
                        "Mood and energy only. Notes and tags stay private.",
                    ),
                    moods = moods,
                )
            }

            ShareType.SUMMARY -> {
                val summary = d.sharing().summary(id) ?: return null
                // A summary whose payload is not valid JSON, or cannot be parsed, is returned as
                // null instead of throwing.
                runCatching { SharedContent.fromJson(JSONObject(summary.payload)) }
                    .getOrNull()
            }

            ShareType.FILE -> {
                val resource = d.resources().get(id) ?: return null
                // Any kind other than "PDF" is labelled Audio.
                val label = if (resource.kind == "PDF") "PDF" else "Audio"
                // This uses decimal megabytes, so 2_500_000 bytes gives "2.5". The format uses the
                // default locale, so the separator may be a comma.
                val mb = "%.1f".format(resource.sizeBytes / 1_000_000.0)
                SharedContent(
                    type = type,
                    title = resource.title,
                    lines = listOf("$label · $mb MB", "From my Toolbox"),
                    file = FileInfo(
                        name = resource.title,
                        mimeType = resource.mimeType,
                        sizeBytes = resource.sizeBytes,
                        parts = SharedFiles.partsFor(resource.sizeBytes),
                        kind = resource.kind,
                    ),
                )
            }
        }
    }

    suspend fun previewSummary(period: TrendPeriod, parts: Set<PeriodSummary.Part>): SharedContent {
        val d = db()
        val today = LocalDays.today()
        val from = PeriodSummary.start(period, today)
        val f = LocalDays.key(from)
        val t = LocalDays.key(today)

        // Check-ins whose stored mood Mood.from does not recognise are dropped rather than failing
        // the summary.
        val checkIns = d.checkIns().between(f, t).mapNotNull { c ->
            Mood.from(c.mood)?.let { PeriodSummary.CheckInDay(LocalDays.parse(c.localDay), it, Energy.from(c.energy)) }
        }
        val entries = d.life().entriesBetween(f, t)
        // Archived habits are left out. Each remaining habit gets its DONE and SKIPPED entry
        // counts within the range. Other states are ignored.
        val habits = d.life().allHabits().filter { !it.archived }.map { h ->
            val mine = entries.filter { it.habitId == h.id }
            PeriodSummary.HabitDays(h.name, mine.count { it.state == "DONE" }, mine.count { it.state == "SKIPPED" })
        }
        val goals = d.life().allGoals()
        val summary = PeriodSummary.build(
            period, today, checkIns, habits,
            threeDone = d.tasks().countThreeDoneBetween(f, t),
            goalsInProgress = goals.count { it.status == "IN_PROGRESS" },
            goalsDone = goals.count {
                // A goal counts as completed in the period when it is DONE and its updatedAt falls
                // at or after local midnight, in the system zone, of the period's first day.
                it.status == "DONE" && it.updatedAt >= from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            },
            include = parts,
        )
        return SharedContent(ShareType.SUMMARY, summary.title, summary.lines)
    }

    /** Saves the summary content as a ShareSummary row, then submits it through [share]. */
    suspend fun shareSummary(period: TrendPeriod, parts: Set<PeriodSummary.Part>, permission: SharePermission): ShareOutcome {
        val content = previewSummary(period, parts)
        val today = LocalDays.today()
        val id = db().sharing().insertSummary(
            ShareSummaryEntity(
                label = content.title,
                fromDay = LocalDays.key(PeriodSummary.start(period, today)),
                toDay = LocalDays.key(today),
                payload = content.toJson().toString(),
                createdAt = System.currentTimeMillis(),
            )
        )
        return share(ShareType.SUMMARY, id, permission)
    }

    /**
     * Comments on a shared item, oldest first. Each comment is opened with the context bound to its
     * author, falling back to the context bound to the item alone; the pair's second value records
     * which one worked. Comments that open with neither are skipped.
     */
    suspend fun comments(remoteId: String, key: ByteArray): List<SharedComment> {
        val myId = me()
        val rows = api.select(
            "comments?item_id=${SharingApi.eq(remoteId)}" +
                "&order=created_at.asc&select=id,author_id,ciphertext,created_at"
        )
        return (0 until rows.length()).mapNotNull { i ->
            val row = rows.getJSONObject(i)
            val author = row.optString("author_id")
            val sealed = row.optString("ciphertext")
            // Try the context bound to this row's author first, since addComment seals with that.
            // The item-only context is the fallback, and the Boolean records which one opened.
            val opened = runCatching {
                String(ItemCrypto.open(key, sealed, ItemCrypto.commentContext(remoteId, author)), Charsets.UTF_8) to true
            }.recoverCatching {
                // If both contexts fail, getOrNull yields null and the comment is left out instead
                // of failing the whole list.
                String(ItemCrypto.open(key, sealed, ItemCrypto.commentContext(remoteId)), Charsets.UTF_8) to false
            }.getOrNull() ?: return@mapNotNull null

            // A comment counts as mine only when its author_id equals the current user's id.
            SharedComment(
                row.getString("id"),
                author == myId,
                opened.first,
                millis(row.getString("created_at")),
                opened.second
            )
        }
    }

    /**
     * Comments on a shared item, using the item key stored on the share row.
     *
     * Reading the comments also moves the share's seen mark up to the newest comment.
     */
    suspend fun commentsOn(share: ShareEntity): List<SharedComment> {
        val list = comments(share.remoteId, ItemCrypto.unb64(share.itemKey))
        // The seen mark only moves forward. An empty list or no newer comment skips the save.
        list.maxOfOrNull { it.at }?.takeIf { it > share.seenCommentsAt }?.let { newest ->
            db().sharing().saveShare(share.copy(seenCommentsAt = newest))
        }
        return list
    }

    suspend fun addComment(remoteId: String, key: ByteArray, text: String) {
        val myId = me()
        api.insert(
            "comments",
            JSONObject()
                .put("item_id", remoteId)
                .put("author_id", myId)
                .put("ciphertext", ItemCrypto.seal(key, text.trim().take(1000).toByteArray(Charsets.UTF_8), ItemCrypto.commentContext(remoteId, myId)))
        )
    }

    /**
     * Sends a request to the other side of the mentorship, encrypted to their public key.
     */
    suspend fun sendRequest(m: Mentorship, text: String) {
        // A missing public key fails here, before the trust check and before anything is inserted.
        val theirKey = m.otherPublicKey
            ?: error("Your mentor needs to open PADS once first.")
        requireTrustedKey(m)

        api.insert(
            "mentor_notes",
            JSONObject()
                .put("mentorship_id", m.id)
                .put("from_id", me())
                .put("to_id", m.otherId)
                .put("kind", "request")
                .put(
                    "ciphertext",
                    SharingKeys.encryptFor(theirKey, plain = MentorRequest(text.trim()).toJson().toString().toByteArray(Charsets.UTF_8), context = ItemCrypto.noteContext(m.id))
                )
        )
    }

    /**
     * Sends a goal suggestion, encrypted to the other side's public key like a request.
     */
    suspend fun suggestGoal(m: Mentorship, suggestion: GoalSuggestion) {
        val theirKey = m.otherPublicKey ?: error("They need to open PADS once first.")
        requireTrustedKey(m)
        api.insert(
            "mentor_notes",
            JSONObject()
                .put("mentorship_id", m.id)
                .put("from_id", me())
                .put("to_id", m.otherId)
                .put("kind", "suggestion")
                .put(
                    "ciphertext",
                    SharingKeys.encryptFor(
                        theirKey,
                        plain = suggestion.toJson().toString().toByteArray(Charsets.UTF_8),
                        context = ItemCrypto.noteContext(m.id)
                    )
                )
        )
    }

    /** Open notes addressed to you; notes that fail to decrypt or parse are skipped. */
    suspend fun inbox(): List<Note> {
        val id = me()
        val myKeys = keys()
        // Only open notes are fetched, newest first.
        val unread = api.select(
            "mentor_notes?to_id=${SharingApi.eq(id)}" +
                "&status=eq.open&order=created_at.desc" +
                "&select=id,mentorship_id,kind,ciphertext,status,created_at"
        )

        return (0 until unread.length()).mapNotNull { i ->
            val row = unread.getJSONObject(i)
            // Any decrypt, JSON or missing-field failure drops just that note.
            runCatching {
                val plain = myKeys.decrypt(
                    row.getString("ciphertext"),
                    ItemCrypto.noteContext(row.getString("mentorship_id"))
                )
                val body = JSONObject(String(plain, Charsets.UTF_8))
                val kind = row.getString("kind")
                Note(
                    id = row.getString("id"),
                    mentorshipId = row.getString("mentorship_id"),
                    kind = kind,
                    fromMe = false,
                    status = row.optString("status"),
                    at = millis(row.getString("created_at")),
                    request = if (kind == "request") MentorRequest.fromJson(body) else null,
                    suggestion = if (kind == "suggestion") GoalSuggestion.fromJson(body) else null
                )
            }.getOrNull()
        }
    }

    /** Sets a note's status; only notes with status "open" show in the inbox. */
    suspend fun markNote(note: Note, status: String) {
        // Any status other than "open" takes the note out of the inbox.
        api.update(
            "mentor_notes?id=${SharingApi.eq(note.id)}",
            JSONObject().put("status", status)
        )
    }

    /** Decrypts a conversation's messages, scoped to one mentorship, and marks the shown unread ones as read. */
    suspend fun conversation(m: Mentorship): ChatThread {
        val me = me()
        val keys = keys()
        val mySigningKey = signingKeys().publicKey
        // Messages from a peer we have observed using a different signing key are
        // unverifiable, so we refuse to trust them rather than silently accept.
        val trustedTheirSigningKey =
            m.otherSigningKey?.takeIf { m.id !in status.value.keyChanged }
        val rows = api.select(
            "messages?mentorship_id=${SharingApi.eq(m.id)}" +
                "&order=created_at.desc&limit=$CONVERSATION_PAGE" +
                "&select=id,author_id,recipient_id,for_recipient,for_author,created_at,read_at",
        )
        val out = mutableListOf<ChatMessage>()
        var unverified = 0
        // Page is newest-first; render oldest-first.
        for (i in rows.length() - 1 downTo 0) {
            val row = rows.getJSONObject(i)
            val messageId = row.getString("id")
            val author = row.getString("author_id")
            val recipient = row.getString("recipient_id")
            val mine = author == me
            // Any failure here drops the message and counts it as unverified instead of failing
            // the whole thread.
            runCatching {
                // Each row carries two wrapped copies, one for each side; read only the copy meant
                // for us.
                val wrapped = row.getString(if (mine) "for_author" else "for_recipient")
                // The key context binds mentorship and message id, so a ciphertext copied onto
                // another row fails to open.
                val sealed = keys.decrypt(wrapped, Conversation.encryptionContext(m.id, messageId))
                // Our own signing key verifies our messages, the peer's trusted key theirs.
                val authorKey = if (mine) mySigningKey else trustedTheirSigningKey
                    ?: throw IllegalStateException("No trusted key")
                val (body, claimedMs) = Conversation.open(
                    sealed,
                    Conversation.context(m.id, messageId, author, recipient),
                ) { sig: ByteArray, data: ByteArray -> SigningKeys.verify(authorKey, sig, data) }
                out += ChatMessage(
                    messageId,
                    mine,
                    body,
                    claimedMs.takeIf { it > 0 } ?: millis(row.getString("created_at")),
                    row.optStringOrNull("read_at")?.let(::millis),
                )
            }.onFailure { unverified++ }
        }
        // Viewing the thread reads it.
        val unread = out.filter { !it.mine && it.readAt == null }.map { it.id }
        if (unread.isNotEmpty()) {
            // Marking read is best-effort, and the filters touch only our received, still-unread
            // rows.
            runCatching {
                api.update(
                    "messages?id=in.(${unread.joinToString(",")})" +
                        "&recipient_id=${SharingApi.eq(me)}&read_at=is.null",
                    JSONObject().put("read_at", Instant.now().toString()),
                )
            }
        }
        // A full page of 200 rows flags that older messages may exist, even when the thread holds
        // exactly 200.
        return ChatThread(out, unverified, rows.length() >= CONVERSATION_PAGE)
    }

    /** The server-side retention window for a tie, in days. */
    suspend fun conversationKeepDays(m: Mentorship): Int? =
        (api.rpc("conversation_keep_days", JSONObject().put("m", m.id)) as? Number)?.toInt()

    // ── Messages ────────────────────────────────────────────────────────

    suspend fun sendMessage(m: Mentorship, text: String) {
        check(m.status == "active") { "You can send messages while the mentorship is active." }
        requireTrustedKey(m)
        val recipient = checkNotNull(m.otherPublicKey) {
            "${m.otherName.ifBlank { "They" }} needs to open PADS once first."
        }
        checkNotNull(m.otherSigningKey) {
            "${m.otherName.ifBlank { "They" }} needs to update PADS before you can send messages."
        }
        val me = me()
        val id = UUID.randomUUID().toString()
        val sentAtMs = System.currentTimeMillis()

        // Sign the plaintext stamped with its time and conversation, then seal that.
        val context = Conversation.context(m.id, id, me, m.otherId ?: "")
        // The timestamp and conversation context go inside the signature, so a signed body cannot
        // be replayed into another message id or mentorship.
        val signed = Conversation.seal(text, sentAtMs, context, signingKeys()::sign)

        val box = Conversation.encryptionContext(m.id, id)
        val body = JSONObject()
            .put("id", id)
            .put("mentorship_id", m.id)
            .put("author_id", me)
            .put("recipient_id", m.otherId)
            .put("for_recipient", SharingKeys.encryptFor(recipient, signed, box))
            .put("for_author", SharingKeys.encryptFor(keys().publicKey, signed, box))
        api.insert("messages", body)
    }

    /** Unsend a message you sent by deleting its row. Own messages only. */
    suspend fun unsend(message: ChatMessage) {
        // Throws IllegalStateException for messages that aren't mine.
        check(message.mine)
        api.delete("messages?id=${SharingApi.eq(message.id)}")
    }

    // ── Items (pull model) ──────────────────────────────────────────────

    /**
     * Pull the shares addressed to me from [m]'s author: decrypt the wrap, open the item,
     * verify the author's signature. Anything that fails is counted, not shown.
     */
    suspend fun receivedFrom(m: Mentorship): Received {
        val keys = keys()
        val me = me()
        // A rotated key is treated as no proof at all.
        val theirSigning = m.otherSigningKey?.takeIf { m.id !in status.value.keyChanged }
        // Unsigned items are only accepted while no signing key was ever known for this author.
        val hadSigningKey = m.otherSigningKey != null || pins.all()?.containsKey("sig:${m.id}") != false

        // Newest first; mapNotNull keeps this order in the returned items.
        val rows = api.select(
            "shared_items?mentorship_id=${SharingApi.eq(m.id)}" +
                "&recipient_id=${SharingApi.eq(me)}" +
                "&order=updated_at.desc" +
                "&select=id,item_type,permission,ciphertext,wrapped_key,updated_at",
        )

        var unverified = 0
        val items = (0 until rows.length()).mapNotNull { index ->
            val row = rows.getJSONObject(index)
            runCatching {
                val remoteId = row.getString("id")
                // 1. unwrap the per-item key.
                val itemKey = keys.decrypt(
                    row.getString("wrapped_key"),
                    ItemCrypto.keyContext(remoteId),
                )
                // 2. decrypt the body and read back the plaintext + author signature.
                val framed = ItemCrypto.open(
                    itemKey,
                    row.getString("ciphertext"),
                    ItemCrypto.itemContext(remoteId),
                )
                // 3. trust-on-author: the signature must be the author's, over THIS item id.
                val context = SignedItem.context(remoteId, me)
                val opened = SignedItem.open(
                    framed,
                    context,
                    !hadSigningKey,
                    theirSigning?.let { k -> { sig: ByteArray, data: ByteArray -> SigningKeys.verify(k, sig, data) } },
                ) ?: return@runCatching null

                // The decrypted content must claim the same type as the row's item_type column, or
                // the row is dropped.
                if (opened.content.type.wire != row.optString("item_type")) return@runCatching null

                ReceivedItem(
                    remoteId = remoteId,
                    content = opened.content,
                    permission = SharePermission.from(row.optString("permission")),
                    updatedAt = millis(row.getString("updated_at")),
                    key = itemKey,
                    signed = opened.signed,
                    sentAt = opened.sentAt,
                )
            }.getOrElse { null }
                .also { if (it == null) unverified++ }
        }

        return Received(items, unverified)
    }

    // ── Files ───────────────────────────────────────────────────────────

    /** Decrypt a received file for display, only from a signed item whose digest matches. */
    suspend fun openSharedFile(item: ReceivedItem): ByteArray {
        val file = checkNotNull(item.content.file) { "This isn't a file." }
        // Parts are fetched one at a time in order 0 until parts; the first missing part stops the
        // whole open.
        val encoded = (0 until file.parts).map { part ->
            val rows = api.select(
                "shared_blobs?item_id=${SharingApi.eq(item.remoteId)}" +
                    "&part=eq.$part&select=data",
            )
            checkNotNull(rows.optJSONObject(0)?.optString("data")) {
                "This file is still being sent. Try again in a little while."
            }
        }
        val bytes = SharedFiles.open(item.key, item.remoteId, encoded, file.parts)
        // Lowercase two-digit hex per byte, e.g. 0x0A becomes "0a", so the string compares
        // directly with file.sha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // The file's bytes must hash to the digest carried by the signed item.
        check(item.signed && file.sha256.isNotBlank() && sha == file.sha256) {
            "This file couldn't be checked, so PADS won't open it."
        }
        return bytes
    }

    // ── Phones + sign-out others ────────────────────────────────────────────

    /** The account's phones (server names only, no keys), this one flagged. */
    suspend fun phones(): List<Phone> {
        val me = phone().first
        val rows = api.select("devices?select=id,label,last_seen_at&order=last_seen_at.desc")
        return List(rows.length()) { i ->
            val o = rows.getJSONObject(i)
            Phone(
                id = o.getString("id"),
                label = o.optString("label").ifBlank { "A phone" },
                lastSeen = millis(o.optString("last_seen_at")),
                thisPhone = o.getString("id") == me
            )
        }
    }

    /**
     * Signs out every other phone and has the server forget those devices.
     * This phone is untouched. Returns the count the server reports, or 0.
     */
    suspend fun signOutOtherPhones(): Int {
        // Runs before the RPC, so if the RPC throws, the other phones are already signed out and
        // the exception still propagates.
        api.signOutOthers()
        val me = phone().first
        val n = api.rpc(
            "forget_other_devices",
            JSONObject().put("this_device", me)
        ) as? Number
        // A null or non-numeric reply counts as 0.
        return n?.toInt() ?: 0
    }

    // ── Server-data settings ────────────────────────────────────────────────

    /** Keep-days setting, null when none is set. */
    suspend fun keepDays(): Int? {
        val rows = api.select("account_settings?select=keep_days")
        val o = rows.optJSONObject(0) ?: return null
        // Checked first because optInt turns a JSON null into 0, which would look like a real
        // limit.
        return if (o.isNull("keep_days")) null else o.optInt("keep_days")
    }

    /** Set keep-days (null clears it) and then try to purge right away. */
    suspend fun setKeepDays(days: Int?) {
        // Any other value throws before anything is written.
        require(days == null || days in setOf(30, 90, 365))
        api.insert(
            table = "account_settings",
            row = JSONObject().put("user_id", me()).put(
                "keep_days", days ?: JSONObject.NULL
            ),
            upsert = true
        )
        // A failed purge is swallowed, so the new setting stays saved either way.
        runCatching { api.rpc("purge_my_old_conversation") } // drop anything now older than the new limit
    }

    /** What the server stored about you, as counts. */
    suspend fun serverData(): List<ServerDatum> {
        val rows = (api.rpc("my_server_data") as? JSONArray) ?: return emptyList()
        return List(rows.length()) { i ->
            val o = rows.getJSONObject(i)
            ServerDatum(
                what = o.optString("what"),
                count = o.optInt("how_many"),
                newest = o.optStringOrNull("newest")?.let { millis(it) }
            )
        }
    }

    /**
     * Missing, JSON null and blank all map to null, so newestAt stays null instead of 0.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).ifBlank { null }

    /**
     * Tries an offset timestamp first, then a plain UTC instant; a blank or unparseable value
     * gives 0 rather than throwing.
     */
    private fun millis(iso: String): Long =
        runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
            .getOrElse { runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L) }

    data class Invite(val code: String, val expiresAt: Long)

    sealed interface ClaimResult {
        data class Claimed(val otherName: String) : ClaimResult
        data object NotFound : ClaimResult
        data object Expired : ClaimResult
        data object OwnCode : ClaimResult
        data object AlreadyHasMentor : ClaimResult
        data object TooManyTries : ClaimResult
    }

    /**
     * Signs [content] for [recipient] and seals it under [key] in the item's context.
     * A shared file first gets the hash of its stored bytes attached.
     */
    private suspend fun sealed(
        type: ShareType,
        content: SharedContent,
        s: ShareEntity,
        key: ByteArray,
        recipient: String,
        signer: SigningKeys,
    ): String {
        val signedContent = if (type == ShareType.FILE) {
            // The hash is attached before signing so the signature covers it; a null file passes
            // through unchanged.
            content.copy(file = content.file?.let { it.copy(sha256 = fileHash(s.itemId)) })
        } else {
            content
        }
        // The signature context names both the item's remote id and the recipient, and the outer
        // seal uses that item's context, so both layers are tied to this item.
        return ItemCrypto.seal(
            key,
            SignedItem.seal(signedContent, System.currentTimeMillis(), SignedItem.context(s.remoteId, recipient), signer::sign),
            ItemCrypto.itemContext(s.remoteId),
        )
    }
}
