package com.beltenix.pads.desktop.security

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM sealing for device-local blobs, wrapped by [Dpapi] where it is available.
 *
 * The key is derived from the database key and the purpose, and the purpose is also
 * authenticated as AAD, so an open under the wrong purpose fails authentication rather
 * than returning different plaintext.
 */
class LocalSeal(
    /** The database key, as the source of the seal key. */
    private val databaseKey: () -> ByteArray,
    private val purpose: String,
) {
    /**
     * This is used only for the per-seal IVs.
     */
    private val random = SecureRandom()

    /**
     * The database key is read on every call. If it changes, the seal key changes too, and blobs
     * sealed earlier fail to open.
     */
    private fun key(): SecretKeySpec {
        // Derived, never stored: HMAC over the purpose keeps seals for different
        // purposes apart without a second key file.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(databaseKey(), "HmacSHA256")) }
        // HMAC-SHA256 yields 32 bytes, so this is an AES-256 key.
        return SecretKeySpec(mac.doFinal("pads-$purpose-v1".toByteArray()), "AES")
    }

    fun seal(plain: ByteArray): ByteArray {
        // Every seal gets a fresh IV, because the key stays the same for a given purpose.
        val iv = ByteArray(12).also(random::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
            updateAAD(purpose.toByteArray())
        }
        // Before DPAPI the blob is the IV, then the ciphertext, then the 16-byte tag. For example,
        // 10 bytes of plaintext become 12 + 10 + 16 = 38 bytes.
        return Dpapi.protect(iv + c.doFinal(plain))
    }

    /** A tampered, truncated, or wrong-purpose blob fails the tag check. Nothing is returned then. */
    fun open(sealed: ByteArray): ByteArray {
        val b = Dpapi.unprotect(sealed)
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The IV is the first 12 bytes, where seal put it.
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, b, 0, 12))
            updateAAD(purpose.toByteArray())
        }
        return c.doFinal(b, 12, b.size - 12)
    }
}
