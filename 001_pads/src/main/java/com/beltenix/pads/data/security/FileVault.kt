package com.beltenix.pads.data.security

import com.beltenix.pads.desktop.DesktopPaths
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypted document storage (AES-256-GCM).
 *
 * Documents are imported once, then live only as sealed `.bin` files in an
 * on-disk vault directory. The plaintext exists only while a file is
 * decrypted transiently **into a cache directory** to be opened in an
 * external viewer; [closeAll] scrubs that cache.
 *
 * Each sealed file is a 12-byte random GCM nonce followed by the GCM
 * ciphertext + 128-bit tag. The key is an HMAC-SHA256 derivation from the
 * database key ([databaseKey]).
 *
 * Storage directories come from [DesktopPaths]. Every call builds fresh
 * [Cipher] instances.
 */
class FileVault(private val databaseKey: () -> ByteArray) {

    private val random = SecureRandom()

    private val dir: File get() = DesktopPaths.vault
    private val cacheDir: File get() = DesktopPaths.open

    /** Thrown when a file exceeds [MAX_BYTES]. */
    class TooLargeException : IOException(
        "This file is too large for PADS (limit 25 MB).",
    )

    fun fileNames(): List<String> =
        dir.listFiles()?.filter { it.isFile }?.map { it.name }?.sorted() ?: emptyList()

    // --- key & cipher ------------------------------------------------------

    /** Derives the dedicated file key as HMAC-SHA256 of a fixed label under
     *  the database key. */
    private fun key(): SecretKeySpec {
        // The key is derived again on every call, so the current databaseKey value is always used.
        val prk = Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(databaseKey(), "HmacSHA256")) }
            .doFinal("pads-files-v1".toByteArray(Charsets.UTF_8))
        return SecretKeySpec(prk, "AES")
    }

    private fun encryptor(): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        val iv = ByteArray(IV_LENGTH).also { random.nextBytes(it) }
        // Each entry gets a fresh random nonce, so a nonce is not reused under the same key.
        init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
    }

    private fun decryptor(iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv)) }

    // --- sealed-file stream helpers ----------------------------------------

    /** Encrypts [input] into [target] (nonce + ciphertext). Deletes [target]
     *  on failure so a partial/corrupt entry is never left behind. Returns
     *  the number of plaintext bytes consumed. */
    private fun writeSealed(target: File, input: InputStream): Long {
        var written = 0L
        try {
            val cipher = encryptor()
            target.outputStream().use { raw ->
                raw.write(cipher.iv)
                // Closing this stream finishes the cipher and appends the 16-byte tag. Without the
                // close, the entry cannot be authenticated later.
                CipherOutputStream(raw, cipher).use { sealed ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        written += n
                        // Checked while streaming because the length check above can be out of
                        // date. A 65,536-byte read that crosses 25,000,000 throws before that
                        // chunk is encrypted, and the catch below removes the partial file.
                        if (written > MAX_BYTES) throw TooLargeException()
                        sealed.write(buf, 0, n)
                    }
                }
            }
            // Counts plaintext only. For example, a 1,000-byte input gives a 1,028-byte .bin file:
            // a 12-byte nonce, 1,000 bytes of ciphertext and a 16-byte tag.
            return written
        } catch (e: Exception) {
            // Runs for every failure, including TooLargeException, so the vault never keeps a
            // truncated or tagless entry.
            target.delete()
            throw e
        }
    }

    /** Decrypts the sealed file [fileName] (nonce + ciphertext) to [out]. */
    private fun openSealed(fileName: String, out: OutputStream) {
        stored(fileName).inputStream().use { raw ->
            val iv = ByteArray(IV_LENGTH)
            // A file shorter than the nonce cannot be valid, so it is rejected before any
            // decryption.
            if (raw.readNBytes(iv, 0, IV_LENGTH) != IV_LENGTH) {
                throw IOException("This file looks damaged.")
            }
            // A tag mismatch surfaces as an exception from this copy. openToCache then deletes its
            // partial output.
            CipherInputStream(raw, decryptor(iv)).use { it.copyTo(out) }
        }
    }

    // --- public api --------------------------------------------------------

    /**
     * Encrypts the existing [file] into a fresh vault entry and returns the
     * opaque stored name plus its plaintext size in bytes. The plaintext is
     * streamed through the cipher and only the ciphertext is ever written to
     * the vault. [file] is never copied, moved, or deleted here.
     *
     * @throws TooLargeException if the file exceeds [MAX_BYTES].
     */
    fun importFrom(file: File): Pair<String, Long> {
        // This is a quick early rejection. writeSealed still enforces the limit on the actual
        // bytes read.
        if (file.length() > MAX_BYTES) throw TooLargeException()
        val name = "${UUID.randomUUID()}.bin"
        val size = file.inputStream().use { writeSealed(File(dir, name), it) }
        return name to size
    }

    /** Encrypts in-memory [bytes] into a fresh vault entry, returning its
     *  opaque stored name. */
    fun storeBytes(bytes: ByteArray): String {
        if (bytes.size > MAX_BYTES) throw TooLargeException()
        val name = "${UUID.randomUUID()}.bin"
        writeSealed(File(dir, name), bytes.inputStream())
        return name
    }

    /** Decrypts the vault entry [fileName] to a cache file and returns it
     *  for an external viewer. */
    fun openToCache(fileName: String, extension: String): File {
        val out = File(cacheDir, "${UUID.randomUUID()}.$extension")
        try {
            out.outputStream().use { openSealed(fileName, it) }
        } catch (e: Exception) {
            out.delete()
            throw e
        }
        return out
    }

    /** Writes plaintext [bytes] to a cache file and returns it. */
    fun writeToCache(bytes: ByteArray, extension: String): File =
        File(cacheDir, "${UUID.randomUUID()}.$extension").also { it.writeBytes(bytes) }

    /** Decrypts the vault entry [fileName] directly to [out]. */
    fun copyPlainTo(fileName: String, out: OutputStream) = openSealed(fileName, out)

    fun delete(fileName: String) { stored(fileName).delete() }

    /** Scrubs decrypted files left in the cache dir. */
    fun closeAll() {
        // listFiles returns null when the directory is missing, and then nothing is deleted.
        cacheDir.listFiles()?.forEach { it.delete() }
    }

    /** Clears the cache dir, then deletes every file in the vault
     *  directory. Destructive. */
    fun destroyAll() {
        closeAll()
        dir.listFiles()?.forEach { it.delete() }
    }

    /** Validates [fileName] against [SAFE_NAME] before touching the
     *  filesystem, so it cannot escape the vault directory. */
    private fun stored(fileName: String): File {
        // The regex allows dots, so this also rejects "." and "..". Without a slash the result
        // stays inside the vault directory.
        require(SAFE_NAME.matches(fileName) && !fileName.startsWith(".")) {
            "Unexpected file name."
        }
        return File(dir, fileName)
    }

    companion object {
        /** Largest plaintext accepted, in bytes. */
        const val MAX_BYTES = 25_000_000L

        const val IV_LENGTH = 12

        /** Stored names are app-generated; anything else is rejected
         *  before touching the filesystem. */
        val SAFE_NAME = Regex("[A-Za-z0-9._-]{1,80}")
    }
}
