package com.beltenix.pads.desktop.security

import com.beltenix.pads.domain.RecoveryPhrase
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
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
        data class Wait(val millis: Long) : Unlock

        /** [LOCK_OUT_AFTER] wrong PINs: only the recovery words or starting over remain. */
        data object LockedOut : Unlock
    }

    /**
     * Checks [pin] against the sealed key, within the wait and lock-out rules. A wait or a
     * lock-out is decided before any key derivation, so it costs nothing.
     */
    fun unlock(pin: String): Unlock {
        val json = read()
        val fails = json.optInt("fails")
        if (fails >= LOCK_OUT_AFTER) return Unlock.LockedOut
        val waiting = remaining(fails, json.optLong("lastFail"))
        if (waiting > 0) return Unlock.Wait(waiting)
        val key = try {
            open(json.getJSONObject("sealed"), pin.toByteArray())
        } catch (wrong: AEADBadTagException) {
            null
        }
        if (key != null) {
            if (fails != 0) save(json.put("fails", 0).put("lastFail", 0L))
            return Unlock.Opened(key)
        }
        save(json.put("fails", fails + 1).put("lastFail", System.currentTimeMillis()))
        if (fails + 1 >= LOCK_OUT_AFTER) return Unlock.LockedOut
        return Unlock.Wrong((FREE_TRIES - fails - 1).coerceAtLeast(0), waitFor(fails + 1))
    }

    /**
     * Seals [databaseKey] under [phrase] as the recovery record, and stores a fresh backup key
     * derived from the phrase, wrapped under the database key. Replaces any earlier words.
     */
    fun addRecovery(databaseKey: ByteArray, phrase: RecoveryPhrase) {
        val json = read()
        val salt = ByteArray(16).also(random::nextBytes)
        val backup = backupKeyFor(phrase, salt, MEMORY_KIB, ITERATIONS)
        json.put("recovery", seal(databaseKey, phrase.entropy))
            .put(
                "backup",
                JSONObject()
                    .put("salt", b64(salt))
                    .put("memoryKib", MEMORY_KIB)
                    .put("iterations", ITERATIONS)
                    .put("key", b64(LocalSeal({ databaseKey }, "backup").seal(backup))),
            )
            .put("recoveryFails", 0)
            .put("recoveryLastFail", 0L)
        backup.fill(0)
        save(json)
    }

    /** The backup key the recovery words gave, or null when there are no words yet. */
    fun backupKey(databaseKey: ByteArray): BackupKey? {
        val b = read().optJSONObject("backup") ?: return null
        return BackupKey(
            LocalSeal({ databaseKey }, "backup").open(unb64(b.getString("key"))),
            unb64(b.getString("salt")),
            b.getInt("memoryKib"),
            b.getInt("iterations"),
        )
    }

    /**
     * The database key the recovery words open. Throws while a wait is running, and throws
     * and counts a failure when the words don't open it.
     */
    fun recover(phrase: RecoveryPhrase): ByteArray {
        val json = read()
        val record = json.optJSONObject("recovery") ?: error("There are no recovery words here.")
        check(remaining(json.optInt("recoveryFails"), json.optLong("recoveryLastFail")) <= 0) {
            "Wait before trying the words again."
        }
        return try {
            open(record, phrase.entropy)
        } catch (wrong: AEADBadTagException) {
            save(
                json.put("recoveryFails", json.optInt("recoveryFails") + 1)
                    .put("recoveryLastFail", System.currentTimeMillis()),
            )
            throw wrong
        }
    }

    /** How long before the recovery words may be tried again; 0 when they may be now. */
    fun recoveryWaitMillis(): Long {
        val json = read()
        return remaining(json.optInt("recoveryFails"), json.optLong("recoveryLastFail"))
    }

    private fun remaining(fails: Int, lastFail: Long): Long {
        val wait = waitFor(fails)
        // A clock set back never makes the wait longer than it was.
        return (lastFail + wait - System.currentTimeMillis()).coerceIn(0L, wait)
    }

    private fun read(): JSONObject = JSONObject(file.readText())

    /** Written beside the file and moved over it, so a crash never leaves half a key file. */
    private fun save(json: JSONObject) {
        file.parentFile?.mkdirs()
        val temporary = File(file.path + ".tmp")
        temporary.writeText(json.toString())
        Files.move(
            temporary.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private fun sealPin(key: ByteArray, pin: String): JSONObject = seal(key, pin.toByteArray())

    /** [key] under a key derived with Argon2id from [secret] and a fresh salt. */
    private fun seal(key: ByteArray, secret: ByteArray): JSONObject {
        val salt = ByteArray(16).also(random::nextBytes)
        return JSONObject()
            .put("salt", b64(salt))
            .put("memoryKib", MEMORY_KIB)
            .put("iterations", ITERATIONS)
            .put("sealed", b64(wrap(key, argon2(secret, salt, MEMORY_KIB, ITERATIONS))))
    }

    /** Opens what [seal] sealed; a wrong [secret] fails the GCM tag. */
    private fun open(record: JSONObject, secret: ByteArray): ByteArray = unwrap(
        unb64(record.getString("sealed")),
        argon2(secret, unb64(record.getString("salt")), record.getInt("memoryKib"), record.getInt("iterations")),
    )

    /** The nonce and AES-GCM ciphertext of [plain], wrapped by [Dpapi]. */
    private fun wrap(plain: ByteArray, key: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(random::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return Dpapi.protect(nonce + c.doFinal(plain))
    }

    private fun unwrap(sealed: ByteArray, key: ByteArray): ByteArray {
        val b = Dpapi.unprotect(sealed)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, b, 0, 12))
        return c.doFinal(b, 12, b.size - 12)
    }

    companion object {
        /** Wrong PINs in a row after which the vault takes no more. */
        const val LOCK_OUT_AFTER = 10

        /** Wrong PINs allowed before the first wait. */
        private const val FREE_TRIES = 5

        /** The waits after the free tries, longest last; later failures keep the last one. */
        private val WAITS = longArrayOf(30_000, 60_000, 5 * 60_000, 15 * 60_000, 30 * 60_000)

        /** Argon2id cost: 32 MiB and three passes, well under a second on a desktop. */
        private const val MEMORY_KIB = 32_768
        private const val ITERATIONS = 3

        private fun waitFor(fails: Int): Long =
            if (fails < FREE_TRIES) 0L else WAITS[minOf(fails - FREE_TRIES, WAITS.size - 1)]

        /**
         * Six digits that aren't a pattern: not one step repeated (111111, 123456, 975319),
         * not a repeated block (121212, 123123), and at least three different digits.
         */
        fun isGoodPin(pin: String): Boolean {
            if (pin.length != 6 || pin.any { it !in '0'..'9' }) return false
            val steps = pin.zipWithNext { a, b -> (b - a + 10) % 10 }.toSet()
            return steps.size > 1 &&
                pin != pin.take(2).repeat(3) && pin != pin.take(3).repeat(2) &&
                pin.toSet().size >= 3
        }

        /** The key that seals a backup: Argon2id over the words, 32 bytes. */
        fun backupKeyFor(phrase: RecoveryPhrase, salt: ByteArray, memoryKib: Int, iterations: Int): ByteArray =
            argon2(phrase.entropy, salt, memoryKib, iterations)

        private fun argon2(secret: ByteArray, salt: ByteArray, memoryKib: Int, iterations: Int): ByteArray {
            val g = Argon2BytesGenerator()
            g.init(
                Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                    .withSalt(salt)
                    .withMemoryAsKB(memoryKib)
                    .withIterations(iterations)
                    .withParallelism(1)
                    .build(),
            )
            return ByteArray(32).also { g.generateBytes(secret, it) }
        }

        private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

        private fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
    }
}
