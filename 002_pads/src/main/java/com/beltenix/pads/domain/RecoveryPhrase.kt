package com.beltenix.pads.domain

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * A twelve-word recovery phrase with a checksum, encoding 16 bytes of entropy.
 *
 * Covers generation, encoding, and error-checked parsing, with no Android or
 * UI dependencies.
 */
class RecoveryPhrase private constructor(
    /** The 16 bytes of entropy the phrase encodes. */
    val entropy: ByteArray,
) {
    /** The twelve phrase words, in order. Always a fresh, checksum-valid encoding. */
    val words: List<String> by lazy { encode(entropy) }

    /** The phrase as displayed — words joined by single spaces, lowercase. */
    val text: String
        get() = words.joinToString(" ")

    /**
     * Equality and hashing use the entropy's contents, because the words are derived from it, so
     * two phrases over the same bytes are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is RecoveryPhrase && other.entropy.contentEquals(entropy)

    override fun hashCode(): Int = entropy.contentHashCode()

    /**
     * The words stay out of the string form, so logging a phrase never prints it.
     */
    override fun toString(): String = "RecoveryPhrase(12 words)"

    sealed interface ParseResult {
        data class Ok(val phrase: RecoveryPhrase) : ParseResult

        /** The input did not contain exactly [WORD_COUNT] words. */
        data class WrongCount(val count: Int) : ParseResult

        /** These 1-based word positions are not in the word list. */
        data class UnknownWords(val positions: List<Int>) : ParseResult

        /** Every word is known, but the checksum does not match — a typo or mis-ordering. */
        data object ChecksumMismatch : ParseResult
    }

    companion object {
        /** Entropy bytes behind the phrase: 128 bits → exactly twelve words. */
        private const val ENTROPY_BYTES = 16
        const val WORD_COUNT = 12

        /** The bundled 2048-word list, in index order. */
        val wordList: List<String> by lazy {
            requireNotNull(
                RecoveryPhrase::class.java
                    .getResourceAsStream("/com/beltenix/pads/domain/recovery-words.txt"),
            ) { "Recovery word list is missing from the build." }
                .bufferedReader()
                .useLines { lines -> lines.map { it.trim() }.filter { it.isNotEmpty() }.toList() }
                .also { check(it.size == 2048) { "Recovery word list must have 2048 words." } }
        }

        private val index: Map<String, Int> by lazy {
            wordList.withIndex().associate { (i, w) -> w to i }
        }

        /** A fresh, checksum-valid phrase over 16 bytes from [random]. */
        fun generate(random: SecureRandom = SecureRandom()): RecoveryPhrase =
            RecoveryPhrase(ByteArray(ENTROPY_BYTES).also { random.nextBytes(it) })

        /** The phrase for known entropy — deterministic. */
        fun fromEntropy(entropy: ByteArray): RecoveryPhrase {
            require(entropy.size == ENTROPY_BYTES) { "Recovery entropy must be $ENTROPY_BYTES bytes." }
            // The copy keeps later changes to the caller's array from altering this phrase.
            return RecoveryPhrase(entropy.copyOf())
        }

        /** Lowercase [input] and split it on any run of non-letters. */
        fun tokens(input: String): List<String> =
            input.lowercase().split(Regex("[^a-z]+")).filter { it.isNotEmpty() }

        /**
         * Parse and error-check a phrase. Each word may be given in full or as
         * a unique prefix of at least four letters.
         */
        fun parse(input: String): ParseResult {
            val given = tokens(input)
            if (given.size != WORD_COUNT) return ParseResult.WrongCount(given.size)

            val resolved = given.map { resolve(it) }
            // Positions are 1-based, so the third word is reported as 3.
            val unknown = resolved.mapIndexedNotNull { i, w -> if (w == null) i + 1 else null }
            if (unknown.isNotEmpty()) return ParseResult.UnknownWords(unknown)

            // Reassemble the 132-bit stream: 11 bits per word (128 entropy + 4 checksum).
            val bits = StringBuilder()
            for (word in resolved) {
                // Each index is below 2048, so padding to 11 bits fixes its width; for example, 5
                // becomes 00000000101. Every word is non-null here because unknown words returned
                // above.
                bits.append(Integer.toBinaryString(index.getValue(word!!)).padStart(11, '0'))
            }
            // The first 128 bits give the 16 bytes; toByte wraps values above 127, so 255 becomes
            // -1.
            val entropy = ByteArray(ENTROPY_BYTES) { b ->
                bits.substring(b * 8, b * 8 + 8).toInt(2).toByte()
            }
            // The remaining 4 bits, from 128 to 131, are the checksum.
            val gotChecksum = bits.substring(128)
            return if (checksumBits(entropy) == gotChecksum) {
                ParseResult.Ok(RecoveryPhrase(entropy))
            } else {
                ParseResult.ChecksumMismatch
            }
        }

        /**
         * Resolve one token to a canonical word: an exact list word, or the
         * single word that starts with it.
         * Null when it matches no word, or is an ambiguous short prefix.
         */
        fun resolve(token: String): String? {
            if (token in index) return token
            if (token.length < 4) return null // the prefix rule needs at least 4 letters
            val four = token.take(4)
            // Some words share a four-letter opening; only a unique match resolves.
            return wordList.filter { it.startsWith(four) && it.startsWith(token) }.singleOrNull()
        }

        /** The phrase's four checksum bits: the first four bits of the entropy's SHA-256. */
        private fun checksumBits(entropy: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(entropy)
            // Masking with 0xFF keeps a negative byte from becoming 32 bits, so -1 gives 11111111
            // instead.
            return Integer.toBinaryString(digest[0].toInt() and 0xFF).padStart(8, '0').take(4)
        }

        private fun encode(entropy: ByteArray): List<String> {
            val bits = StringBuilder()
            for (b in entropy) {
                bits.append(Integer.toBinaryString(b.toInt() and 0xFF).padStart(8, '0'))
            }
            bits.append(checksumBits(entropy))
            // The 132 bits split into twelve 11-bit indexes: 128 entropy bits plus 4 checksum
            // bits.
            return (0 until WORD_COUNT).map { w ->
                wordList[bits.substring(w * 11, w * 11 + 11).toInt(2)]
            }
        }
    }
}
