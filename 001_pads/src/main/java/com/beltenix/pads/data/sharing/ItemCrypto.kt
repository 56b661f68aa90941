package com.beltenix.pads.data.sharing

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

/**
 * Client-side crypto for sharing.
 *
 * - A symmetric AES-256-GCM key encrypts each shared item and its comments.
 * - Contexts bind the item id as AES-GCM associated data, so a ciphertext can't
 *   be cross-substituted between items.
 */
object ItemCrypto {
    private val random = SecureRandom()
    private const val IV = 12
    private const val TAG_BITS = 128

    /**
     * 32 random bytes, so SecretKeySpec gives an AES-256 key.
     */
    fun newKey(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    fun seal(key: ByteArray, plain: ByteArray, context: String): String {
        // A fresh random IV per call, because GCM must never reuse an IV under the same key.
        val iv = ByteArray(IV).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        c.updateAAD(context.toByteArray(Charsets.UTF_8))
        // Output is the IV followed by ciphertext and 16-byte tag; open reads the first 12 bytes
        // back as the IV.
        return b64(iv + c.doFinal(plain))
    }

    fun open(key: ByteArray, sealed: String, context: String): ByteArray {
        val raw = unb64(sealed)
        // Must exceed 12 IV bytes plus 16 tag bytes, so anything of 28 bytes or fewer is rejected.
        require(raw.size > IV + TAG_BITS / 8) { "Ciphertext too short" }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BITS, raw, 0, IV),
        )
        // The context must equal the one used in seal, or doFinal throws instead of returning
        // data.
        c.updateAAD(context.toByteArray(Charsets.UTF_8))
        return c.doFinal(raw, IV, raw.size - IV)
    }

    fun itemContext(itemId: String) = "pads-item-v1:$itemId"
    /** Legacy AAD: comments without author binding. */
    fun commentContext(itemId: String) = "pads-comment-v1:$itemId"
    /** Bound AAD: the comment's author is folded in, so a sealed comment
     *  cannot be re-emitted under another author's id. */
    fun commentContext(itemId: String, authorId: String) = "pads-comment-v2:$itemId:$authorId"
    fun keyContext(itemId: String) = "pads-item-key-v1:$itemId"
    /** AAD for mentorship notes — bound to the mentorship id. */
    fun noteContext(mentorshipId: String) = "pads-note-v1:$mentorshipId"

    /**
     * Safety code for a public key. When a signing key is known it is folded
     * in too.
     */
    fun safetyCode(publicKey: String, signingKey: String?): String =
        safetyCode(
            if (signingKey.isNullOrBlank()) publicKey
            else "$publicKey|$signingKey",
        )

    /**
     * 24 digits, shown four at a time, derived from the SHA-256 of the key.
     */
    fun safetyCode(publicKey: String): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest(publicKey.toByteArray(Charsets.US_ASCII))
        fun word(i: Int): String {
            // Two digest bytes as an unsigned big-endian number from 0 to 65535; for example, 0x12
            // 0x34 gives 4660.
            val n = ((d[2 * i].toInt() and 0xff) shl 8) or (d[2 * i + 1].toInt() and 0xff)
            // Modulo 10000 keeps four zero-padded digits, so 65535 becomes "5535".
            return "%04d".format(n % 10000)
        }
        // Six words use the first 12 of the 32 digest bytes.
        return (0 until 6).joinToString(" ") { word(it) }
    }

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

    /** Short hex fingerprint of a public key: the first 8 bytes of its SHA-256. */
    fun fingerprint(publicKey: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(publicKey.toByteArray(Charsets.US_ASCII))
        return d.take(8).joinToString("") { "%02x".format(it) }
    }
}
