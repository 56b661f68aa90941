package com.beltenix.pads.data.backup

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Turns a plaintext backup into a file only the phrase can open, and back again.
 *
 * ## The format
 *
 * ```
 * header  (46 bytes, fixed)
 *   magic        12 bytes   "PADS-BACKUP\n"   identifies the file
 *   format        1 byte    1                accepts versions up to this
 *   kdf           1 byte    1 = PBKDF2-SHA256
 *   iterations    4 bytes   big-endian
 *   salt         16 bytes
 *   noncePrefix   8 bytes   seeds every record's nonce
 *   chunkSize     4 bytes   big-endian
 * then records, to end of file:
 *   length        4 bytes   (ciphertext + tag)
 *   ciphertext    AES-256-GCM
 * ```
 *
 * **The backup is read as a stream.** Decryption walks the file in 64 KiB records and
 * never holds the whole thing.
 *
 * **Every record says where it sits, and which is the last.** The counter and a
 * final-record flag are bound into each tag, so a record cannot be moved, replayed, or
 * have the tail lopped off without the phrase refusing the file.
 *
 * ## What is, and is not, protected
 *
 * Protected: the *contents*.
 *
 * Not protected: the header. The amount of ciphertext reveals the size of the contents;
 * the iteration count, the salt and the magic bytes reveal that this is a PADS backup
 * and how hard it is being made to crack.
 *
 * The phrase is stretched with PBKDF2-HMAC-SHA256 at [DEFAULT_ITERATIONS] by default,
 * so that guessing it is slow.
 */
object BackupCrypto {

    /**
     * ASCII, 12 bytes including the trailing newline.
     */
    private val MAGIC = "PADS-BACKUP\n".toByteArray(Charsets.US_ASCII)

    /** The version this build writes. Files claiming anything above it are refused. */
    const val FORMAT = 1

    /** The only KDF understood. */
    private const val KDF_PBKDF2_SHA256 = 1

    /** The work factor used when the caller does not choose one. */
    const val DEFAULT_ITERATIONS = 200_000

    private const val SALT_BYTES = 16

    /** The part of a nonce that is fixed per backup. The rest is the record counter. */
    private const val PREFIX_BYTES = 8

    const val CHUNK = 64 * 1024

    private const val TAG_BYTES = 16

    /**
     * 12 + 1 + 1 + 4 + 16 + 8 + 4 = 46 bytes.
     */
    private val HEADER_BYTES = MAGIC.size + 1 + 1 + 4 + SALT_BYTES + PREFIX_BYTES + 4

    /** The key is the phrase, stretched. */
    fun deriveKey(phraseText: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(phraseText.toCharArray(), salt, iterations, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
        } finally {
            // The spec holds a copy of the phrase. It does not get to outlive the derivation.
            spec.clearPassword()
        }
    }

    /**
     * Wrap [out] so that everything written to the returned stream lands in it
     * encrypted. The header is written immediately.
     *
     * **Closing the returned stream is not optional.** It writes the final record. A
     * stream that is not closed is not readable, even though every byte of ciphertext
     * before the final record arrived.
     */
    fun encrypt(
        out: OutputStream,
        phraseText: String,
        iterations: Int = DEFAULT_ITERATIONS,
        random: SecureRandom = SecureRandom(),
    ): OutputStream {
        // New salt and prefix for every backup, so the same phrase gives a different key and
        // different nonces each time.
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val prefix = ByteArray(PREFIX_BYTES).also(random::nextBytes)

        val header = ByteBuffer.allocate(HEADER_BYTES).apply {
            put(MAGIC)
            put(FORMAT.toByte())
            put(KDF_PBKDF2_SHA256.toByte())
            putInt(iterations)
            put(salt)
            put(prefix)
            // Readers bound record lengths by this value, not by CHUNK.
            putInt(CHUNK)
        }.array()

        // Derived before anything is written, so a failing derivation leaves out untouched rather
        // than holding a header with no records.
        val key = deriveKey(phraseText, salt, iterations)
        out.write(header)
        return EncryptingStream(out, SecretKeySpec(key, "AES"), header, prefix)
    }

    // -- Decrypting a backup back to the file it was made from -----------------

    /**
     * Wrong phrase, and a corrupted or edited backup, are indistinguishable in GCM —
     * the tag fails either way. When the very first record does not open, this is
     * what is reported.
     */
    class WrongPhraseException : IOException("That recovery phrase doesn't open this backup.")

    class NotABackupException(msg: String = "This file isn't a PADS backup.") : IOException(msg)

    /**
     * A backup that ends early, or carries a record that does not fit after a good
     * one.
     */
    class DamagedException : IOException("This backup is incomplete or damaged.")

    /**
     * The parsed fixed-size header. [raw] is its exact bytes, which are bound into every
     * record's tag.
     */
    data class Header(
        val format: Int,
        val iterations: Int,
        val salt: ByteArray,
        val noncePrefix: ByteArray,
        val chunkSize: Int,
        val raw: ByteArray,
    )

    fun readHeader(input: InputStream): Header {
        val bytes = ByteArray(HEADER_BYTES)
        try {
            DataInputStream(input).readFully(bytes)
        } catch (e: EOFException) {
            // Too short to be a backup at all is the same statement as the wrong magic.
            throw NotABackupException()
        }
        if (!bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) throw NotABackupException()

        /**
         * Reading starts just after the magic; the fields below are taken in header order.
         */
        val b = ByteBuffer.wrap(bytes, MAGIC.size, bytes.size - MAGIC.size)
        val format = b.get().toInt()
        if (format > FORMAT) throw NotABackupException(
            "This backup was made by a newer PADS. Update PADS, then try again.",
        )

        val kdf = b.get().toInt()
        if (kdf != KDF_PBKDF2_SHA256) throw NotABackupException()

        /**
         * Rejected before any key work, so a file cannot make derivation take an unbounded time or
         * run with a trivial work factor.
         */
        val iterations = b.getInt().also { if (it < 10_000 || it > 10_000_000) throw NotABackupException() }
        val salt = ByteArray(SALT_BYTES).also(b::get)
        val prefix = ByteArray(PREFIX_BYTES).also(b::get)
        /**
         * Bounds the per-record allocation in nextRecord, at most 4,194,304 + 16 bytes.
         */
        val chunk = b.getInt().also { if (it !in 1024..4_194_304) throw NotABackupException() }

        return Header(format, iterations, salt, prefix, chunk, bytes)
    }

    /** Reads the header from [input] and returns a stream of the decrypted contents. */
    fun decrypt(input: InputStream, phraseText: String): InputStream {
        val header = readHeader(input)

        // Salt and work factor come from the file, already range-checked by readHeader.
        val key = deriveKey(phraseText, header.salt, header.iterations)
        return DecryptingStream(DataInputStream(input), SecretKeySpec(key, "AES"), header)
    }

    /** 96 bits: the common GCM shape, so nothing here is exotic enough to misbuild. */
    private fun nonce(prefix: ByteArray, counter: Int): ByteArray =
        ByteBuffer.allocate(PREFIX_BYTES + 4).put(prefix).putInt(counter).array()

    /**
     * Everything here is checked when the record is opened: the header, the record's
     * position and whether it is the final one. Changing any of it makes the record
     * fail to open.
     */
    private fun aad(header: ByteArray, counter: Int, last: Boolean): ByteArray =
        ByteBuffer.allocate(header.size + 4 + 1).put(header).putInt(counter)
            .put((if (last) 1 else 0).toByte()).array()

    // --- encrypting ---------------------------------------------------------

    private class EncryptingStream(
        private val out: OutputStream,
        private val key: SecretKeySpec,
        private val header: ByteArray,
        private val prefix: ByteArray,
    ) : OutputStream() {

        private val buffer = ByteArrayOutputStream(CHUNK)
        private var counter = 0
        private var closed = false

        // A single byte takes the same buffered path as an array write.
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            check(!closed) { "Backup stream is closed." }
            var o = off
            var remaining = len
            while (remaining > 0) {
                // n is 0 when the previous write left the buffer exactly full; the check below
                // then flushes that held chunk first, as a non-final record, and the loop
                // continues with a free buffer.
                val n = minOf(remaining, CHUNK - buffer.size())
                buffer.write(b, o, n)
                o += n
                remaining -= n
                // Flush only when more is coming. The last record is written by close(),
                // which is the only thing that knows the stream is finished – and must
                // be allowed to flag it.
                if (buffer.size() == CHUNK && remaining > 0) flushRecord(last = false)
            }
        }

        private fun flushRecord(last: Boolean) {
            // A fresh cipher per record; the nonce is the random per-backup prefix plus a counter
            // that rises by one per record.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                GCMParameterSpec(TAG_BYTES * 8, nonce(prefix, counter)),
            )
            // AAD must be supplied before doFinal for GCM to cover it.
            cipher.updateAAD(aad(header, counter, last))
            val sealed = cipher.doFinal(buffer.toByteArray())

            // Four bytes, big-endian, counting ciphertext plus the 16-byte tag, which is what
            // readInt expects on the way back.
            out.write(ByteBuffer.allocate(4).putInt(sealed.size).array())
            out.write(sealed)

            buffer.reset()
            counter++
        }

        override fun close() {
            if (closed) return
            // Set before flushing, so a second close returns at once and a second final record is
            // never written, even if the first flush threw.
            closed = true
            try {
                flushRecord(last = true)
                out.flush()
            } finally {
                // Closing also closes the wrapped stream, even when the final record failed.
                out.close()
            }
        }
    }

    // --- decrypting ---------------------------------------------------------

    private class DecryptingStream(
        private val input: DataInputStream,
        private val key: SecretKeySpec,
        private val header: Header,
    ) : InputStream() {

        private var current = ByteArray(0)
        private var pos = 0
        private var counter = 0
        private var finished = false

        private fun nextRecord(): Boolean {
            if (finished) return false

            val length = try {
                input.readInt()
            } catch (e: EOFException) {
                // A backup that stops here, with no final record, was never finished.
                throw DamagedException()
            }
            // Bounded by what this backup could have contained, not by a global cap.
            // A record can come no longer than a full chunk plus its tag in *this*
            // file; anything else is damage, and an absurd length is not something
            // to allocate for.
            if (length < TAG_BYTES || length > header.chunkSize + TAG_BYTES) {
                throw DamagedException()
            }

            // Safe to allocate: length was bounded just above, e.g. 65,536 + 16 = 65,552 for a
            // file written with CHUNK.
            val sealed = ByteArray(length)
            try {
                input.readFully(sealed)
            } catch (e: EOFException) {
                throw DamagedException()
            }

            // "Not final" and "final" are both worth trying, because the final flag is
            // itself covered by the tag. Whichever opens this record sets the position.
            val plain = openRecord(sealed, last = false)
                ?: openRecord(sealed, last = true)?.also { finished = true }
                ?: throw if (counter == 0) WrongPhraseException() else DamagedException()

            // The counter moves only after a record opens, so the next record must carry nonce and
            // AAD for counter + 1; a skipped or reordered record fails here.
            counter++

            // If this was the final record, the file ends here.
            // Bytes after it are a splice, not a backup.
            if (finished && input.read() != -1) throw DamagedException()

            current = plain
            pos = 0
            return true
        }

        /**
         * Only a failed tag means "try the other flag"; any other cipher error propagates.
         */
        private fun openRecord(sealed: ByteArray, last: Boolean): ByteArray? = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(TAG_BYTES * 8, nonce(header.noncePrefix, counter)),
            )
            cipher.updateAAD(aad(header.raw, counter, last))
            cipher.doFinal(sealed)
        } catch (e: AEADBadTagException) {
            null
        }

        override fun read(): Int {
            val one = ByteArray(1)
            val n = read(one, 0, 1)
            // Masked to 0..255, so a 0xFF byte is not mistaken for end of stream.
            return if (n == -1) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A zero-length read returns 0 without pulling in a record.
            if (len == 0) return 0
            // A loop, not an if: the final record can hold zero bytes (an empty backup, or one
            // whose size is an exact multiple of CHUNK), so reaching it still yields end of
            // stream.
            while (pos >= current.size) {
                if (!nextRecord()) return -1
            }
            val n = minOf(len, current.size - pos)
            System.arraycopy(current, pos, b, off, n)
            pos += n
            return n
        }

        override fun close() = input.close()
    }
}
