package com.beltenix.pads.sync

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * SyncCrypto — end-to-end encryption for sync.
 *
 * Key model:
 *   - The root key is never used on ciphers directly; fixed purpose strings
 *     derive separate sub-keys for row encryption, row pseudonyms, file
 *     pseudonyms and the key id.
 *
 * Primitives (JVM-native):
 *   - AES-256-GCM, 12-byte nonce prepended; additional data binds each
 *     ciphertext to its owner and coordinates (see [rowAad] and [fileAad]).
 *   - HMAC-SHA-256 for the pseudonyms (deterministic, so the same row always
 *     lands at the same key without a stored mapping).
 */
object SyncCrypto {
    private val random = SecureRandom()

    /** A fresh 32-byte root key. */
    fun newKey(): ByteArray = ByteArray(KEY_BYTES).also { random.nextBytes(it) }

    const val KEY_BYTES = 32

    /**
     * Derives a 32-byte sub-key from [key] for a fixed purpose string.
     * Changing the label changes the derived key.
     */
    fun derive(
        key: ByteArray,
        purpose: String,
    ): ByteArray {
        // Every keyed operation passes through here, so a key of any other length throws.
        require(key.size == KEY_BYTES) { "Sync keys are $KEY_BYTES bytes" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // The HMAC output is 32 bytes, exactly an AES-256 key.
        return mac.doFinal("pads-sync-v1:$purpose".toByteArray(Charsets.UTF_8))
    }

    /** AES-256-GCM: 12-byte random nonce, prepended to the ciphertext+tag. */
    fun seal(
        key: ByteArray,
        plain: ByteArray,
        aad: String,
    ): String {
        // A fresh random nonce on every call, since one derived key seals every row.
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(derive(key, "row-enc"), "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad.toByteArray(Charsets.UTF_8))
        // Layout is nonce, ciphertext, tag; a 10-byte row gives 38 bytes, 52 base64 characters.
        return b64(nonce + c.doFinal(plain))
    }

    /** Inverse of [seal]. Throws if the ciphertext, key, or AAD does not match. */
    fun open(
        key: ByteArray,
        sealed: String,
        aad: String,
    ): ByteArray {
        val all = unb64(sealed)
        // Input must be longer than the 12-byte nonce plus the 16-byte tag; anything shorter fails
        // here with IllegalArgumentException, not inside the cipher.
        require(all.size > 12 + 16) { "Too short to be a sealed row" }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(derive(key, "row-enc"), "AES"),
            GCMParameterSpec(128, all, 0, 12),
        )
        // Must be the exact seal-time string; any difference in owner, key or HLC makes doFinal
        // throw.
        c.updateAAD(aad.toByteArray(Charsets.UTF_8))
        // The tag is checked in doFinal, so no plaintext comes back unless it passes.
        return c.doFinal(all, 12, all.size - 12)
    }

    /** Binds a row blob to its owner, its relay key and its HLC. */
    fun rowAad(
        userId: String,
        rowKey: String,
        hlc: String,
    ) = "pads-sync-row-v1:$userId:$rowKey:$hlc"

    /**
     * Binds a file part to its owner, file, position, and whether the part
     * claims to be final.
     */
    fun fileAad(
        userId: String,
        fileKey: String,
        part: Int,
        last: Boolean,
    ): String = "pads-sync-file-v1:$userId:$fileKey:$part:${if (last) "last" else "more"}"

    /**
     * Per-row relay pseudonym. Deterministic so an update lands on the same key
     * as the original insert without the device having to keep a mapping.
     */
    fun rowKey(
        key: ByteArray,
        uid: String,
    ): String = hex(hmac(derive(key, "row-key"), uid))

    /** Deterministic pseudonym for a file, 40 hex characters long. */
    fun fileKey(
        key: ByteArray,
        uid: String,
    ): String = hex(hmac(derive(key, "file-key"), uid)).take(40)

    /** An opaque handle for the key itself. */
    fun keyId(key: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(derive(key, "key-id"))).take(16)

    private fun hmac(
        key: ByteArray,
        text: String,
    ): ByteArray =
        Mac
            .getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(text.toByteArray(Charsets.UTF_8))

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

    /**
     * Negative bytes print unsigned, so -1 gives "ff"; 32 bytes give 64 characters.
     */
    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
