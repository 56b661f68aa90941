package com.beltenix.pads.data.sharing

import android.content.Context
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class SharingRepository(context: Context) {

    private val api = SharingApi(context)

    private val _status = MutableStateFlow(SharingStatus())
    val status: StateFlow<SharingStatus> = _status
    private val pins = KeyPins(context)

    /** Throws while the partner's key is marked as changed and hasn't been re-confirmed. */
    private fun requireTrustedKey(m: Mentorship) {
        if (m.id in status.value.keyChanged) {
            throw IllegalStateException(
                "${m.otherName?.ifBlank { null } ?: "Their"}'s security key has changed. " +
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

}
