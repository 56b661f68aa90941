package com.beltenix.pads.desktop.security

import com.beltenix.pads.domain.RecoveryPhrase
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.json.JSONObject

/**
 * The on-disk vault holding the random database key, sealed under the PIN
 * and, optionally, under a recovery phrase.
 *
 * Each sealed record is AES-GCM under a key derived with Argon2id from the
 * secret and a random salt; the nonce and ciphertext are further wrapped with
 * the Windows Data Protection API when it is available.
 *
 * The `"backup"` record holds the phrase-derived backup key, wrapped under a
 * key derived from the database key, so a backup can be made without the
 * phrase being typed again.
 */
class PinVault(private val file: File) {
    /** The backup key together with the Argon2id parameters it was derived with. */
    class BackupKey(
        val key: ByteArray,
        val salt: ByteArray,
        val memoryKib: Int,
        val iterations: Int,
    )

    private val random = SecureRandom()

    /**
     * Only the file's existence counts, so an unreadable file still reads as set up.
     */
    fun isSetUp(): Boolean = file.exists()

    /**
     * Any read or parse failure is reported as no recovery rather than thrown.
     */
    fun hasRecovery(): Boolean = isSetUp() && runCatching { read().has("recovery") }.getOrDefault(false)

    /** Generates a random database key, seals it under [pin], and returns it.
     *  The PIN must pass [isGoodPin]. */
    fun create(pin: String): ByteArray {
        // This is checked before the key is generated or anything is written, so a rejected PIN
        // leaves an existing vault file as it was.
        require(isGoodPin(pin)) { "Choose six digits that aren't a pattern." }
        // 32 random bytes make a 256-bit database key.
        val key = ByteArray(32).also(random::nextBytes)
        save(
            JSONObject()
                .put("sealed", sealPin(key, pin))
                .put("fails", 0)
                .put("lastFail", 0L)
        )
        return key
    }

    /**
     * Change the PIN of an open database. Re-seals the key [currentKey] under
     * a fresh salt and [newPin], and resets the failure counter.
     *
     * The database key itself does not change, so no entry has to be
     * re-encrypted and the recovery kit keeps working.
     */
    fun change(currentKey: ByteArray, newPin: String) {
        require(isGoodPin(newPin)) { "Choose six digits that aren't a pattern." }
        // Editing the record read from disk keeps the recovery and backup records. Only the sealed
        // PIN record and the PIN counters are replaced.
        val old = read()
        save(
            old.put("sealed", sealPin(currentKey, newPin))
                .put("fails", 0)
                .put("lastFail", 0L)
        )
    }

    /**
     * Re-seal [databaseKey] — unwrapped from the recovery kit — under a
     * brand-new [newPin].
     *
     * Resets both the PIN failure counter and the recovery failure counter.
     */
    fun resetPin(databaseKey: ByteArray, newPin: String) {
        require(isGoodPin(newPin)) { "Choose six digits that aren't a pattern." }
        val old = read()
        old.put("sealed", sealPin(databaseKey, newPin))
            .put("fails", 0)
            .put("lastFail", 0L)
        // The key arrived through the recovery kit, so recovery has succeeded and its own failure
        // counter is cleared as well.
        old.put("recoveryFails", 0).put("recoveryLastFail", 0L)
        save(old)
    }

    /**
     * Whether this vault will take no more PIN attempts at all, i.e. the
     * recorded failures have reached [LOCK_OUT_AFTER]. An unreadable vault
     * counts as not locked out.
     */
    fun isLockedOut(): Boolean = isSetUp() &&
        runCatching {
            // A missing "fails" field reads as 0, so a record without a counter is never locked
            // out.
            read().optInt("fails") >= LOCK_OUT_AFTER
        }.getOrElse { false }

    /** The outcome of a PIN attempt. */
    sealed interface Unlock {
        /** The key. It leaves this method only to open the database. */
        data class Opened(val databaseKey: ByteArray) : Unlock

        data class Wrong(val triesLeftBeforeWait: Int, val waitMillis: Long) : Unlock

        /** Nothing happened; ask again in [millis]. */
        data object Wait : Unlock {
            // placeholder removed below
        }
    }
}
