package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.PadsDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class SharingRepository internal constructor(
    private val db: () -> PadsDatabase,
    private val api: SharingApi,
    private val pins: KeyPins,
) {

    private val _status = MutableStateFlow(SharingStatus(enabled = api.enabled))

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
            val resetting = snapshot.containsKey("_resetting")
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
            if (resetting && warn.isEmpty()) pins.remove("_resetting")

            // Drop local shares whose mentorship is no longer open.
            val openIds = list.filter { it.isOpen }.map { it.id }.toSet()
            db().sharing().shares().filter { it.mentorshipId !in openIds }.forEach {
                db().sharing().deleteShare(it.itemType, it.itemId)
            }

            val crypto = db().sharing().identity()
            val myCode = crypto?.publicKey?.let { ItemCrypto.safetyCode(it, crypto.signingPublicKey) }
            _status.value = _status.value.copy(mentorships = list, loading = false, error = null,
                changed = warn, safetyCode = myCode)
            // A failing housekeeping pass doesn't fail the refresh.
            runCatching { housekeeping(force = false) }
        } catch (_: SharingApi.SignedOutException) {
            // Signed out: don't leave the screen spinning.
            _status.value = SharingStatus(enabled = api.enabled)
        } catch (e: Exception) {
            // Keeps the last loaded mentorships on failure; only the spinner and error change.
            _status.value = _status.value.copy(loading = false, error = e.message)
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

}
