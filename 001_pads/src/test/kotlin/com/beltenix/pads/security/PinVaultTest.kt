/*
 * Tests PinVault on its own, over a keys.json in a temporary folder, with no app or database.
 * create turns a good six-digit PIN into a 32-byte key that unlock returns later. Wrong PINs count
 * up to waits and then a lockout, recovery words open the same key, and change and resetPin set a
 * new PIN over it. Instead of sleeping, the tests edit the counters in the JSON: counters() reads
 * the file, overwrites the named fields and writes it back, and the vault's next call acts on the
 * new values.
 */
package com.beltenix.pads.security

import com.beltenix.pads.desktop.security.BackupCrypto
import com.beltenix.pads.desktop.security.PinVault
import com.beltenix.pads.desktop.security.PinVault.Unlock
import com.beltenix.pads.domain.RecoveryPhrase
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** Jobs 2, 3, 5, 6 and 7 on the key file alone; waits are passed by moving its counters back. */
class PinVaultTest {
    @TempDir
    lateinit var dir: File

    /**
     * A getter, so each read builds the path from dir, which JUnit fills before the test runs.
     */
    private val file get() = File(dir, "keys.json")

    private fun counters(vararg values: Pair<String, Any>) {
        val json = JSONObject(file.readText())
        values.forEach { (name, value) -> json.put(name, value) }
        file.writeText(json.toString())
    }

    /**
     * Throws ClassCastException, failing the test, if the result is anything but Opened.
     */
    private fun opened(result: Unlock) = (result as Unlock.Opened).databaseKey

    @Test
    fun `create with a good PIN, pattern PINs are refused`() {
        val vault = PinVault(file)
        // A refused PIN throws before anything is written, so the vault is still not set up.
        val refused = assertThrows(IllegalArgumentException::class.java) { vault.create("123456") }
        assertEquals("Choose six digits that aren't a pattern.", refused.message)
        assertFalse(vault.isSetUp())
        // Repeats, sequences, repeated groups, a wrong length and a non-digit all fail isGoodPin.
        for (pin in listOf("000000", "654321", "975319", "121212", "123123", "110011", "48193", "48193a")) {
            assertFalse(PinVault.isGoodPin(pin), pin)
        }
        val key = vault.create("481937")
        assertTrue(vault.isSetUp())
        assertEquals(32, key.size)
        assertArrayEquals(key, opened(PinVault(file).unlock("481937")))
    }

    @Test
    fun `unlock right, wrong with tries left, then a wait, then locked out`() {
        val vault = PinVault(file)
        val key = vault.create("481937")
        // One wrong PIN leaves 4 tries and no wait; the right PIN then sets fails back to 0.
        assertEquals(Unlock.Wrong(4, 0), vault.unlock("000001"))
        assertArrayEquals(key, opened(vault.unlock("481937")))
        assertEquals(0, JSONObject(file.readText()).getInt("fails"))

        counters("fails" to 4)
        // With fails set to 4, one more wrong PIN makes 5: no tries left and a 30-second wait.
        assertEquals(Unlock.Wrong(0, 30_000), vault.unlock("000001"))
        // Inside the wait even the right PIN is not tried.
        val wait = vault.unlock("481937") as Unlock.Wait
        // The wait is counted from lastFail, so what remains is positive and at most 30 seconds.
        assertTrue(wait.millis in 1..30_000, "${wait.millis}")

        // Moving lastFail back by 30001 ms ends the wait, and the next wrong PIN doubles it to 60
        // seconds.
        counters("lastFail" to System.currentTimeMillis() - 30_001)
        assertEquals(Unlock.Wrong(0, 60_000), vault.unlock("000001"))

        // lastFail at 0 clears any wait, so the one wrong PIN that reaches LOCK_OUT_AFTER locks
        // the vault out; after that even the right PIN is refused.
        counters("fails" to PinVault.LOCK_OUT_AFTER - 1, "lastFail" to 0L)
        assertEquals(Unlock.LockedOut, vault.unlock("000001"))
        assertTrue(vault.isLockedOut())
        assertEquals(Unlock.LockedOut, vault.unlock("481937"))
    }

    @Test
    fun `recover with the words and set a new PIN`() {
        val vault = PinVault(file)
        val key = vault.create("481937")
        val phrase = RecoveryPhrase.generate()
        vault.addRecovery(key, phrase)
        // The PIN is locked out, yet recovery with the words still works below, because it keeps
        // its own counters.
        counters("fails" to PinVault.LOCK_OUT_AFTER)

        // Wrong words throw and count one recoveryFails with no wait yet; five fails with a
        // current recoveryLastFail give a wait of up to 30 seconds, during which even the right
        // words throw IllegalStateException.
        assertThrows(Exception::class.java) { vault.recover(RecoveryPhrase.generate()) }
        assertEquals(1, JSONObject(file.readText()).getInt("recoveryFails"))
        assertEquals(0, vault.recoveryWaitMillis())
        counters("recoveryFails" to 5, "recoveryLastFail" to System.currentTimeMillis())
        assertTrue(vault.recoveryWaitMillis() in 1..30_000)
        assertThrows(IllegalStateException::class.java) { vault.recover(phrase) }

        counters("recoveryLastFail" to 0L)
        val recovered = vault.recover(phrase)
        assertArrayEquals(key, recovered)
        // resetPin takes the recovered key; afterwards the new PIN opens that same key and
        // recoveryFails is back at 0.
        vault.resetPin(recovered, "592604")
        assertArrayEquals(key, opened(vault.unlock("592604")))
        assertEquals(0, JSONObject(file.readText()).getInt("recoveryFails"))
    }

    @Test
    fun `change the PIN - the old one is refused, the new one opens the same key`() {
        val vault = PinVault(file)
        val key = vault.create("481937")
        val phrase = RecoveryPhrase.generate()
        vault.addRecovery(key, phrase)
        // change applies the same pattern check as create.
        assertThrows(IllegalArgumentException::class.java) { vault.change(key, "111111") }

        vault.change(key, "592604")
        assertTrue(vault.unlock("481937") is Unlock.Wrong)
        assertArrayEquals(key, opened(vault.unlock("592604")))
        // The words still open the key after a PIN change, so recovery does not depend on the PIN.
        assertArrayEquals(key, vault.recover(phrase))
    }

    @Test
    fun `recovery words made and the backup key opens what the words open`() {
        val vault = PinVault(file)
        val key = vault.create("481937")
        assertFalse(vault.hasRecovery())
        // backupKey is null until recovery words exist.
        assertNull(vault.backupKey(key))

        val phrase = RecoveryPhrase.generate()
        vault.addRecovery(key, phrase)
        assertTrue(vault.hasRecovery())
        val backup = vault.backupKey(key)!!
        val sealed = ByteArrayOutputStream()
        // The backup key carries the salt and cost settings that the stream writes into its
        // header.
        BackupCrypto.encrypting(sealed, backup.key, backup.salt, backup.memoryKib, backup.iterations)
            .use { it.write("backup".toByteArray()) }

        val input = ByteArrayInputStream(sealed.toByteArray())
        val header = BackupCrypto.readHeader(input)
        // The header alone gives what is needed to derive the same key from the words, so a backup
        // opens without the key file.
        val fromWords = PinVault.backupKeyFor(phrase, header.salt, header.memoryKib, header.iterations)
        assertEquals("backup", String(BackupCrypto.decrypting(input, header, fromWords).readBytes()))
    }
}
