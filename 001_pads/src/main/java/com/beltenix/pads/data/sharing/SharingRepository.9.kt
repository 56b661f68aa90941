package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ShareEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class SharingRepository(
    private val db: () -> PadsDatabase,
    private val api: SharingApi,
) {
    private val _status = MutableStateFlow(SharingStatus())
    val status: StateFlow<SharingStatus> = _status.asStateFlow()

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
                syncStatus = "ATTENTION",
                statusNote = "${m.otherName}'s security key changed. Check it in My People before anything more is sent.",
                updatedAt = now,
            ))
            return
        }
        if (m.status != "active") {
            // The server cannot act while the link is closed. Leave the work queued and say so.
            if (state == SyncState.PENDING_CREATE || state == SyncState.PENDING_UPDATE) {
                dao.saveShare(s.copy(statusNote = "Waiting: sharing with ${m.otherName} is paused.", updatedAt = now))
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
                    .put("ciphertext", syncOneSealed(type, content, s, key, recipient, signer))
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
                    .put("ciphertext", syncOneSealed(type, content, s, key, recipient, signer))
                    .put("permission", s.permission)).optJSONObject(0)?.optInt("version") ?: 0
            } else 1
            dao.saveShare(s.copy(
                recipientId = recipient, recipientName = m.otherName, recipientKeyFp = recipientKey,
                pushedHash = hash, syncStatus = "SYNCED", statusNote = "", remoteVersion = version, updatedAt = now,
            ))
            return
        }

        // Only push what actually changed.
        val patch = JSONObject()
        // A zero remoteVersion forces the content push even when the hash matches what was last
        // pushed.
        val changedContent = hash != s.pushedHash || s.remoteVersion == 0
        if (changedContent) {
            patch.put("ciphertext", syncOneSealed(type, content, s, key, recipient, signer))
        }
        // A permission change must reach the server.
        if (state == SyncState.PENDING_UPDATE || state == SyncState.ATTENTION) patch.put("permission", s.permission)
        if (recipientKey != s.recipientKeyFp) {
            // They rotated their key; re-wrap for the new one.
            patch.put("wrapped_key", SharingKeys.encryptFor(mentorKey, key, ItemCrypto.keyContext(s.remoteId)))
        }
        if (patch.length() == 0) {
            // Nothing differs from the server; only the status is brought to SYNCED.
            if (state != SyncState.SYNCED) dao.saveShare(s.copy(syncStatus = "SYNCED", statusNote = "", updatedAt = now))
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
                    signer.verify(sig, data)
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
            patch.put("ciphertext", syncOneSealed(type, content, s, key, recipient, signer)).put("permission", s.permission)
            // The retry is pinned to their version. If it matches nothing again, return with
            // nothing marked synced so a later pass tries again.
            updated = api.updateReturning(filter + "&version=eq.$theirVersion", patch)
            if (updated.length() == 0) return
        }
        val newVersion = updated.optJSONObject(0)?.optInt("version") ?: 0
        dao.saveShare(s.copy(
            recipientKeyFp = recipientKey, pushedHash = hash, syncStatus = "SYNCED",
            statusNote = note, remoteVersion = newVersion, updatedAt = now,
        ))
    }

}
