package com.beltenix.pads.data.sharing

import java.time.Instant
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Sharing data layer. Messages cross the wire as ciphertext; this class
 * opens them after reads.
 */
class SharingRepository(
    private val api: SharingApi,
    private val status: StateFlow<SharingStatus>,
) {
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
                "&order=created_at.desc&limit=200" +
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
                ) { sig: ByteArray, data: ByteArray -> verifyEd25519(authorKey, sig, data) }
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
        return ChatThread(out, unverified, rows.length() >= 200)
    }

    /** The server-side retention window for a tie, in days. */
    suspend fun conversationKeepDays(m: Mentorship): Int? =
        (api.rpc("conversation_keep_days", JSONObject().put("m", m.id)) as? Number)?.toInt()
}
