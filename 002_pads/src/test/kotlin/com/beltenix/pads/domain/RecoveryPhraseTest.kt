/*
 * Round-trips a generated twelve-word phrase through parse, in upper case and as four-letter
 * prefixes. It then checks that parse tells a wrong word count, unknown words and a checksum
 * failure apart, using a phrase built from the fixed entropy bytes 0 to 15.
 */
package com.beltenix.pads.domain

import com.beltenix.pads.domain.RecoveryPhrase.ParseResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecoveryPhraseTest {
    @Test
    fun generatedPhraseParsesBackToTheSameEntropy() {
        val phrase = RecoveryPhrase.generate()
        assertEquals(12, phrase.words.size)
        // Parsing ignores letter case.
        assertEquals(ParseResult.Ok(phrase), RecoveryPhrase.parse(phrase.text.uppercase()))
        // Four-letter prefixes are enough, and any non-letters separate words.
        val prefixes = phrase.words.joinToString(", ") { it.take(4) }
        assertEquals(ParseResult.Ok(phrase), RecoveryPhrase.parse(prefixes))
    }

    @Test
    fun badInputIsToldApart() {
        val words = RecoveryPhrase.fromEntropy(ByteArray(16) { it.toByte() }).words
        assertEquals(ParseResult.WrongCount(11), RecoveryPhrase.parse(words.drop(1).joinToString(" ")))
        val unknown = words.toMutableList().also { it[2] = "qqqq"; it[9] = "zzzzzz" }
        // UnknownWords gives 1-based positions, so indexes 2 and 9 are reported as 3 and 10.
        assertEquals(ParseResult.UnknownWords(listOf(3, 10)), RecoveryPhrase.parse(unknown.joinToString(" ")))
        val swapped = words.toMutableList().also { it[0] = words[1]; it[1] = words[0] }
        assertTrue(words[0] != words[1])
        // Swapping two different known words keeps the count and every word valid, but the
        // checksum no longer matches.
        assertEquals(ParseResult.ChecksumMismatch, RecoveryPhrase.parse(swapped.joinToString(" ")))
    }
}
