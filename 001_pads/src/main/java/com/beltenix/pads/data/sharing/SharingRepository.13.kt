package com.beltenix.pads.data.sharing

import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.ShareEntity
import org.json.JSONObject
import kotlin.text.Charsets

class SharingRepository internal constructor(
    private val db: () -> PadsDatabase,
    private val api: SharingApi
) {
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
                    SharingKeys.encryptFor(theirKey, payload = MentorRequest(text.trim()).toJson().toString().toByteArray(Charsets.UTF_8), aad = ItemCrypto.noteContext(m.id))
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
                        payload = suggestion.toJson().toString().toByteArray(Charsets.UTF_8),
                        aad = ItemCrypto.noteContext(m.id)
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
                    incoming = false,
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
}
