package com.beltenix.pads.data.sharing

import org.json.JSONObject

/**
 * Content provenance: a signed wrapper around a shared item.
 *
 *  - Each item carries a signature by its sender over the item's body, bound
 *    to a context built from the item id and the recipient's userId, so the
 *    same write can't be replayed into a different chat.
 */
object SignedItem {

    /** Opened content + its provenance: whether a signature verified, and the
     *  sender's own clock. */
    data class Opened(val content: SharedContent, val signed: Boolean, val sentAt: Long?)

    /**
     * Changing this prefix or the field order invalidates every existing signature.
     */
    fun context(itemId: String, recipientId: String) = "pads-item-sig-v1:$itemId:$recipientId"

    /**
     * Seal [content] for the wire: body (adds `at`) + signature.
     * [sign] gets the signed message (`ctx` + newline + body) and returns the
     * raw signature.
     */
    fun seal(content: SharedContent, sentAt: Long, ctx: String, sign: (ByteArray) -> ByteArray): ByteArray {
        // `at` goes inside the signed body, so the sender's clock is covered by the signature.
        val body = content.toJson().put("at", sentAt).toString()
        val sig = sign("$ctx\n$body".toByteArray())
        // The outer object repeats the content fields unsigned; open reads only `b` whenever it is
        // present.
        return content.toJson()
            .put("b", body)
            .put("s", ItemCrypto.b64(sig))
            .toString().toByteArray()
    }

    /**
     * Open a wire object. A signed object (`b` + `s`) is accepted only if
     * [verify] confirms the signature over `ctx` + newline + body. An object
     * with no signature is accepted as unsigned only when [allowUnsigned] is
     * set. Returns null when the object cannot open.
     */
    fun open(plain: ByteArray, ctx: String, allowUnsigned: Boolean,
             verify: ((sig: ByteArray, msg: ByteArray) -> Boolean)?): Opened? {
        val w = JSONObject(String(plain))
        val body = w.optString("b")
        // A missing `b` reads as empty, so the object is handled as unsigned.
        return if (body.isEmpty()) {
            if (!allowUnsigned) return null
            val c = SharedContent.fromJson(w) ?: return null
            // Unsigned objects may never carry a file.
            if (c.type == ShareType.FILE) return null
            Opened(c, false, null)
        } else {
            // A signed object with no verifier is rejected, never downgraded to unsigned.
            val v = verify ?: return null
            if (!v(ItemCrypto.unb64(w.optString("s")), "$ctx\n$body".toByteArray())) return null
            val inner = JSONObject(body)
            val c = SharedContent.fromJson(inner) ?: return null
            // A missing or non-positive `at` yields a null sentAt.
            val at = inner.optLong("at").takeIf { it > 0 }
            Opened(c, true, at)
        }
    }
}
