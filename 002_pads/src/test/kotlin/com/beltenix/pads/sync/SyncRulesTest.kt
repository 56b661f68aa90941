/*
 * Checks the sync rules against fixed cases: link and safety codes, hybrid-clock stamps and their
 * text form, the merge decision for each incoming change, and that sealed rows open only with the
 * same key and associated data.
 */
package com.beltenix.pads.sync

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncRulesTest {
    @Test
    fun linkAndSafetyCodes() {
        val code = LinkCodes.generate()
        assertTrue(LinkCodes.isWellFormed(code))
        // A code's hash must not change when its formatted form is lowercased and its spaces
        // become hyphens.
        assertEquals(LinkCodes.hash(code), LinkCodes.hash(LinkCodes.format(code).lowercase().replace(' ', '-')))
        assertFalse(LinkCodes.isWellFormed("K7F2 9QX0"))

        val commit = SafetyCodes.commit("joiner-key", "n2")
        assertTrue(SafetyCodes.matchesCommit(commit, "joiner-key", "n2"))
        assertFalse(SafetyCodes.matchesCommit(commit, "other-key", "n2"))
        val both = SafetyCodes.of("linker-key", "joiner-key", "n1", "n2")
        assertTrue(Regex("\\d{6}").matches(both))
        // Swapping the linker and joiner keys must give a different six-digit code, so each key's
        // role counts.
        assertNotEquals(both, SafetyCodes.of("joiner-key", "linker-key", "n1", "n2"))
    }

    @Test
    fun hlcOrdersAndEncodesAsText() {
        val known = Hlc(1_000, 2, "b")
        // The wall clock (900) is behind the known stamp, so the known millis (1,000) are kept and
        // the counter goes from 2 to 3 under node "a".
        assertEquals(Hlc(1_000, 3, "a"), Hlc.forEdit(900, "a", known))
        // The wall clock (2,000) is ahead, so the counter starts again at 0.
        assertEquals(Hlc(2_000, 0, "a"), Hlc.forEdit(2_000, "a", known))
        val stamps = listOf(Hlc(1_000, 3, "a"), Hlc(999, 9, "z"), Hlc(1_000, 3, "b"), Hlc(1_000, 10, "a"))
        // Sorting the encoded text must give the same order as sorting the stamps, for example
        // counter 10 after counter 3, and millis 999 before 1,000.
        assertEquals(stamps.sorted().map { it.encode() }, stamps.map { it.encode() }.sorted())
        assertEquals(known, Hlc.decode(known.encode()))
        assertEquals(null, Hlc.decodeOrNull("nonsense"))
    }

    @Test
    fun mergeDecisions() {
        val tasks = SyncTables.ALL.first { it.name == "tasks" }
        val checkIns = SyncTables.ALL.first { it.name == "checkins" }
        val mine = mapOf<String, Any?>("title" to "Call Sam", "details" to "")
        fun local(dirty: Boolean, values: Map<String, Any?> = mine, deleted: Boolean = false) =
            LocalRow(Hlc(1_000, 0, "a"), dirty, 1_500, deleted, values)
        fun incoming(millis: Long, values: Map<String, Any?>? = mine, deleted: Boolean = false) =
            Incoming(Hlc(millis, 0, "b"), deleted, values)

        assertEquals(Decision.APPLY, Merge.decide(tasks, null, incoming(500)))
        assertEquals(Decision.SKIP, Merge.decide(tasks, null, incoming(500, deleted = true)))
        // The local row is clean and stamped at 1,000, so an incoming stamp of 900 is skipped and
        // one of 1,200 is applied.
        assertEquals(Decision.SKIP, Merge.decide(tasks, local(false), incoming(900)))
        assertEquals(Decision.APPLY, Merge.decide(tasks, local(false), incoming(1_200)))
        val edited = mine + ("title" to "Call Sam today")
        // Both sides edited the row: a task keeps both versions, while a check-in's differing
        // notes are merged.
        assertEquals(Decision.KEEP_BOTH, Merge.decide(tasks, local(true), incoming(1_200, edited)))
        assertEquals(Decision.MERGE_NOTES, Merge.decide(checkIns, local(true, mapOf("note" to "a")), incoming(1_200, mapOf("note" to "b"))))
        // These two deletions differ only in their millis (1,200 and 2,000), so the time alone
        // decides whether the dirty row is dropped.
        assertEquals(Decision.SKIP, Merge.decide(tasks, local(true), incoming(1_200, deleted = true)))
        assertEquals(Decision.APPLY, Merge.decide(tasks, local(true), incoming(2_000, deleted = true)))
        // Each note is trimmed, and the two are joined with a blank line.
        assertEquals("a\n\nb", Merge.mergeNotes("a\n", " b"))
    }

    @Test
    fun sealedRowsOpenOnlyUntouched() {
        val key = SyncCrypto.newKey()
        val aad = SyncCrypto.rowAad("user", SyncCrypto.rowKey(key, "uid-1"), "0000000001000-00000-a")
        val sealed = SyncCrypto.seal(key, "hello".toByteArray(), aad)
        assertEquals("hello", String(SyncCrypto.open(key, sealed, aad)))
        // Flipping one bit of the decoded sealed bytes must make opening fail.
        val bytes = SyncCrypto.unb64(sealed).also { it[20] = (it[20].toInt() xor 1).toByte() }
        assertThrows(Exception::class.java) { SyncCrypto.open(key, SyncCrypto.b64(bytes), aad) }
        assertThrows(Exception::class.java) { SyncCrypto.open(key, sealed, aad + "x") }
        assertThrows(Exception::class.java) { SyncCrypto.open(SyncCrypto.newKey(), sealed, aad) }
    }
}
