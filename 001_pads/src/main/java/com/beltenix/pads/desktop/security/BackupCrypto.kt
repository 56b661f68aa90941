package com.beltenix.pads.desktop.security

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals a whole backup to a stream under a key the caller supplies.
 *
 * A [Header] travels in the clear; after it the plaintext follows in AES/GCM-sealed chunks,
 * each bound to the header bytes, its index and whether it is the last one.
 */
object BackupCrypto {
    /**
     * Written at the start of every header, checked first by readHeader, and part of every chunk's
     * AAD, so changing it makes all existing backups unreadable.
     */
    val MAGIC = "PADSWINBAK1".toByteArray(Charsets.US_ASCII)

    /**
     * Readers use the chunk size stored in the header, not this constant, so changing it leaves
     * older backups readable as long as the size stays within 1024..16 MiB.
     */
    const val CHUNK: Int = 1 shl 20 // 1 MiB of plaintext per sealed chunk
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128
    /**
     * 16 bytes of tag are added to every sealed block.
     */
    private const val TAG_BYTES = TAG_BITS / 8

    class NotABackupException : IOException("This isn't a PADS backup file.")
    class WrongKeyException : IOException("Those words don't open this backup.")
    class DamagedException : IOException("This backup is incomplete or damaged.")

    /**
     * A sealed backup's header: the key-derivation parameters it was sealed under, the salt,
     * the IV, and where the plaintext is cut into chunks. That is everything a reader needs
     * short of the key, so it is everything that travels in the clear.
     */
    class Header(
        val memoryKib: Int,
        val iterations: Int,
        val salt: ByteArray,
        val iv: ByteArray,
        val chunk: Int,
    ) {
        /** The exact bytes on disk — and, because the chunks are sealed against them, what every block is bound to. */
        fun bytes(): ByteArray {
            // With a 16-byte salt the header is 11 + 4 + 4 + 1 + 16 + 12 + 4 = 52 bytes. The salt
            // length takes a single byte, and readHeader accepts only 16..64.
            val b = ByteArrayOutputStream()
            val d = DataOutputStream(b)
            d.write(MAGIC)
            d.writeInt(memoryKib)
            d.writeInt(iterations)
            d.writeByte(salt.size)
            d.write(salt)
            d.write(iv)
            d.writeInt(chunk)
            d.flush()
            return b.toByteArray()
        }
    }

    /**
     * Writes a [Header] to [out] and returns a stream that seals whatever is written to it
     * under [key], in [CHUNK]-byte chunks.
     *
     * The last chunk is sealed only when the stream is closed, so it has to be closed.
     */
    fun encrypting(
        out: OutputStream,
        key: ByteArray,
        salt: ByteArray,
        memoryKib: Int,
        iterations: Int,
        random: SecureRandom = SecureRandom(),
    ): OutputStream {
        // Each backup gets a fresh random IV. Chunk nonces are derived from it, so two backups
        // sealed under the same key do not reuse nonces.
        val header =
            Header(memoryKib, iterations, salt.copyOf(), ByteArray(IV_LENGTH).also(random::nextBytes), CHUNK)
        val headerBytes = header.bytes()
        out.write(headerBytes)
        return SealingStream(
            DataOutputStream(out),
            SecretKeySpec(key.copyOf(), "AES"),
            headerBytes, header.iv, header.chunk,
        )
    }

    /** Reads a [Header] off [input], leaving it positioned at the first chunk. */
    fun readHeader(input: InputStream): Header {
        val d = DataInputStream(input)
        try {
            val magic = ByteArray(MAGIC.size).also { d.readFully(it) }
            if (!magic.contentEquals(MAGIC)) throw NotABackupException()
            val memoryKib: Int = d.readInt()
            val iterations: Int = d.readInt()
            // Read unsigned, so this is 0..255 before the range check.
            val saltLength: Int = d.readUnsignedByte()
            // A damaged header must not be able to talk us into an enormous allocation.
            if (memoryKib !in 8192..(1 shl 20) || iterations !in 1..10 || saltLength !in 16..64) throw NotABackupException()
            val salt = ByteArray(saltLength).also { d.readFully(it) }
            val iv = ByteArray(IV_LENGTH).also { d.readFully(it) }
            val chunk: Int = d.readInt()
            if (chunk !in 1024..(1 shl 24)) throw NotABackupException()
            return Header(memoryKib, iterations, salt, iv, chunk)
        } catch (eof: EOFException) {
            throw NotABackupException()
        }
    }

    /** Opens a stream of the plaintext sealed in [input] after [header]. */
    fun decrypting(
        input: InputStream,
        header: Header,
        key: ByteArray,
    ): InputStream = OpeningStream(DataInputStream(input), SecretKeySpec(key.copyOf(), "AES"), header.bytes(), header.iv, header.chunk)

    /**
     * The chunk's 96-bit nonce: the writer's IV with the chunk index XORed into its low
     * eight bytes, big-endian. The per-chunk final flag is not in the nonce: it's in the AAD.
     */
    private fun nonce(
        iv: ByteArray,
        index: Long,
    ): ByteArray {
        val n = iv.copyOf()
        // Index 0 uses the IV unchanged, and index 1 flips the lowest bit of byte 11. Bytes 0..3
        // of the IV never change.
        for (i in 0 until 8) n[4 + i] = (n[4 + i].toInt() xor (index ushr (8 * (7 - i)) and 0xFF).toInt()).toByte()
        return n
    }

    /** The additional authenticated data: everything in the clear, plus where this chunk sits. */
    private fun aad(
        header: ByteArray,
        index: Long,
        last: Boolean,
    ): ByteArray {
        val b = ByteArrayOutputStream()
        val d = DataOutputStream(b)
        d.write(header)
        d.writeLong(index)
        // The last flag is authenticated here, so flipping the flag byte on disk makes the block
        // fail its tag check.
        d.writeByte(if (last) 1 else 0)
        d.flush()
        return b.toByteArray()
    }

    private class SealingStream(
        private val out: DataOutputStream,
        private val key: SecretKeySpec,
        private val header: ByteArray,
        private val iv: ByteArray,
        private val chunk: Int,
    ) : OutputStream() {
        private val buf = ByteArray(chunk)
        private var length = 0
        private var index = 0L
        private var closed = false

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(
            b: ByteArray,
            off: Int,
            len: Int,
        ) {
            // Writing after close is refused, because the final chunk has already been sealed.
            if (closed) throw IOException("The backup is already finished.")
            var from = off
            var left = len
            while (left > 0) {
                // A full buffer is held, not sealed, until we know there is more to come:
                // the last chunk is the one flagged `last`, and we will not know it was
                // the last until the caller stops writing.
                if (length == chunk) emit(last = false)
                val take = minOf(left, chunk - length)
                System.arraycopy(b, from, buf, length, take)
                length += take
                from += take
                left -= take
            }
        }

        private fun emit(last: Boolean) {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce(iv, index)))
            c.updateAAD(aad(header, index, last))
            // [buf] is reused as the next chunk's plaintext buffer, so it is not zeroed
            // here; [close] zeroes it once.
            val sealed = c.doFinal(buf, 0, length)
            // On disk each block is a flag byte, a 4-byte length, and then ciphertext plus tag. A
            // full 1 MiB chunk takes 1 + 4 + 1048576 + 16 bytes.
            out.writeByte(if (last) 1 else 0)
            out.writeInt(sealed.size)
            out.write(sealed)
            index++
            length = 0
        }

        override fun flush() = out.flush()

        override fun close() {
            // Closing twice is harmless. A second close must not seal a second "last" chunk.
            if (closed) return
            // The final chunk is sealed even if it is empty: otherwise a backup cut off
            // exactly between two chunks is indistinguishable from a complete one.
            emit(last = true)
            closed = true
            java.util.Arrays
                .fill(buf, 0)
            out.flush()
            // This also closes the stream that was passed to encrypting.
            out.close()
        }
    }

    private class OpeningStream(
        private val input: DataInputStream,
        private val key: SecretKeySpec,
        private val header: ByteArray,
        private val iv: ByteArray,
        private val chunk: Int,
    ) : InputStream() {
        /**
         * Starting empty makes the first read call next() to open block 0.
         */
        private var buf = ByteArray(0)
        private var pos = 0
        private var index = 0L
        private var done = false

        private fun next(): Boolean {
            if (done) return false
            val flag: Int
            val sealed: ByteArray
            try {
                flag = input.readUnsignedByte()
                if (flag != 0 && flag != 1) throw DamagedException()
                val n: Int = input.readInt()
                // The tag is on every block, so a block can never be shorter than it.
                if (n < TAG_BYTES || n > chunk + TAG_BYTES) throw DamagedException()
                sealed = ByteArray(n)
                input.readFully(sealed)
            } catch (eof: EOFException) {
                // The stream ended without a block that was *said* to be the last:
                // this is a backup that was cut off, not one that finished.
                throw DamagedException()
            }
            // The flag can be trusted only once doFinal succeeds, because it is part of the AAD.
            val last = flag == 1
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce(iv, index)))
            c.updateAAD(aad(header, index, last))
            buf =
                try {
                    c.doFinal(sealed)
                } catch (tag: AEADBadTagException) {
                    // Block 0 failing to authenticate means the key is wrong;
                    // anything later is corruption.
                    if (index == 0L) throw WrongKeyException()
                    throw DamagedException()
                }
            pos = 0
            // The index advances only after a block authenticates, which keeps it in step with the
            // writer's nonces.
            index++
            if (last) {
                done = true
                // Nothing may follow the block that ended the backup.
                if (input.read() != -1) throw DamagedException()
            }
            return true
        }

        override fun read(): Int {
            val one = ByteArray(1)
            while (true) {
                val n = read(one, 0, 1)
                if (n < 0) return -1

                // A read that returned no byte is retried.
                if (n == 1) return one[0].toInt() and 0xFF
            }
        }

        override fun read(
            b: ByteArray,
            off: Int,
            len: Int,
        ): Int {
            if (len == 0) return 0
            // This loops because a block can decrypt to nothing, such as an empty final chunk. In
            // that case next() runs again and returns false, and the read ends with -1.
            while (pos >= buf.size) {
                if (!next()) return -1
            }
            val n = minOf(len, buf.size - pos)
            System.arraycopy(buf, pos, b, off, n)
            pos += n
            return n
        }

        /**
         * Zeroes the most recently opened plaintext before the input is closed.
         */
        override fun close() {
            java.util.Arrays
                .fill(buf, 0)
            input.close()
        }
    }
}
