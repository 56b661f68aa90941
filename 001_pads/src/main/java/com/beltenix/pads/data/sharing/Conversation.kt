package com.beltenix.pads.data.sharing

import org.json.JSONObject

/**
 * Seals and opens signed chat messages. A sealed message carries its JSON body together
 * with a signature over the context and that body.
 */
object Conversation {

    /** Longest text a message keeps. */
    const val MAX_CHARS = 2000

    /**
     * What the signature covers: the mentorship, the message, and its author and
     * recipient.
     */
    fun context(mentorshipId: String, messageId: String, authorId: String, recipientId: String) =
        "pads-chat-v1:$mentorshipId:$messageId:$authorId:$recipientId"

    /** What the envelope binds: the mentorship and message the ciphertext is for. */
    fun encryptionContext(mentorshipId: String, messageId: String) =
        "pads-chat-enc-v1:$mentorshipId:$messageId"

    /** Writes a message. [sign] is passed the context and body and returns the signature. */
    fun seal(text: String, sentAt: Long, ctx: String, sign: (ByteArray) -> ByteArray): ByteArray {
        // The text is trimmed and cut to MAX_CHARS before signing, so the signature covers the
        // stored text, not the raw input.
        val body = JSONObject()
            .put("v", 1)
            .put("text", text.trim().take(MAX_CHARS))
            .put("at", sentAt)
            .toString()
        val sig = sign("$ctx\n$body".toByteArray(Charsets.UTF_8))
        // The body stays a JSON string inside the outer object. Open must verify the exact bytes
        // that were signed, and re-serializing a nested object could change them.
        return JSONObject()
            .put("b", body)
            .put("s", ItemCrypto.b64(sig))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Opens a sealed message and returns its text and when it was sent. Throws if the
     * signature doesn't verify against [ctx] and the body.
     */
    fun open(plain: ByteArray, ctx: String, verify: (sig: ByteArray, message: ByteArray) -> Boolean): Pair<String, Long> {
        val outer = JSONObject(String(plain, Charsets.UTF_8))
        val body = outer.getString("b")
        val sig = ItemCrypto.unb64(outer.getString("s"))
        // Verification comes before the body is parsed. Only signed content reaches the JSON
        // parser.
        if (!verify(sig, "$ctx\n$body".toByteArray(Charsets.UTF_8))) {
            throw IllegalStateException("Signature doesn't match")
        }
        val o = JSONObject(body)
        // The cap applies again because a sender may not have applied it. A missing "text" yields
        // an empty string and a missing "at" yields 0.
        return o.optString("text").take(MAX_CHARS) to o.optLong("at")
    }
}
