package com.beltenix.pads.sync

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

/**
 * Link codes: short, human-readable invites.
 *
 * A spoken code is short, so the relay is only ever shown a SHA-256
 * hash of it, never the code itself.
 */
object LinkCodes {
    /**
     * Letters and digits that are hard to mistake for one another:
     * no 0/O, no 1/I, no L.
     */
    private const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTWXYZ"

    /** About 39 bits — short enough to speak. */
    const val LENGTH = 8

    private val random = SecureRandom()

    /** A fresh code, e.g. `K7F2 9QXB` once formatted. */
    fun generate(): String = buildString {
        // Each of 8 symbols comes uniformly from 29, so 29^8 ≈ 5.0e11 ≈ 2^38.9 codes.
        repeat(LENGTH) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
    }

    /**
     * What the humans typed, forgiven: case, spaces, and the dash are
     * noise.
     */
    fun normalize(input: String): String =
        input.uppercase(Locale.ROOT).filterNot { it.isWhitespace() || it == '-' }

    fun isWellFormed(input: String): Boolean {
        val n = normalize(input)
        // Normalizing first uppercases the input, so lowercase typing still passes this check.
        return n.length == LENGTH && n.all { it in ALPHABET }
    }

    /** `K7F29QXB` → `K7F2 9QXB`, for display. */
    fun format(code: String): String {
        val n = normalize(code)
        // Input that isn't exactly LENGTH symbols after normalizing comes back unsplit.
        return if (n.length == LENGTH) "${n.take(4)} ${n.drop(4)}" else n
    }

    /** The relay's view of the code: a hex SHA-256 of the prefixed, normalized code. */
    fun hash(code: String): String {
        // Hashing the normalized form makes "k7f2-9qxb" and "K7F2 9QXB" produce the same hash. The
        // prefix keeps this hash distinct from a bare SHA-256 of the code.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(("pads-link-code-v1:" + normalize(code)).toByteArray(Charsets.UTF_8))
        return SyncCrypto.hex(digest)
    }
}
