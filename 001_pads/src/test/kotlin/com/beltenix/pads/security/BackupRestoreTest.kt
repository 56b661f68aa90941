/*
 * Tests first-run setup, deleting everything, and saving and restoring encrypted backups through
 * DesktopApp and the AppContainer it opens over the data folder. Backup files are written to a
 * JUnit temporary folder outside the data folder, so deleting everything leaves them in place for
 * a later restore. Refusals arrive as BackupProblem, whose message is the text the user sees, and
 * problem() captures that message for comparison. The restore test checks wrong words, a cut file
 * and a foreign file before the real restore, and then restores a second time to show nothing is
 * added twice.
 */
package com.beltenix.pads.security

import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.TestStore
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.desktop.backup.BackupProblem
import com.beltenix.pads.domain.RecoveryPhrase
import com.beltenix.pads.ui.toolbox.PickedDocument
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Jobs 2, 4, 8 and 9 through DesktopApp and AppContainer over the data folder. */
class BackupRestoreTest {
    /**
     * deleteEverything leaves only the settings file under the data folder, so a backup kept there
     * would not survive long enough to be restored.
     */
    @TempDir
    lateinit var outside: File

    @BeforeEach
    fun fresh() = TestStore.wipe()

    /** First-run setup as Welcome runs it: a PIN opens a new store, then words and a name. */
    private suspend fun setUp(app: DesktopApp, pin: String, phrase: RecoveryPhrase?): AppContainer {
        // create returns the database key, and unlock opens the container with it, so open.value
        // is set from here on.
        app.unlock(app.pin.create(pin))
        val container = app.open.value!!
        // Words are made only when a phrase is given; a container without words is refused when it
        // tries to save a backup.
        phrase?.let { container.makeRecovery(app.pin, it) }
        app.settings.completeOnboarding("Sam")
        return container
    }

    /**
     * Runs the suspending block and fails the test unless it throws BackupProblem; returns that
     * exception's message.
     */
    private fun problem(block: suspend () -> Unit): String? =
        assertThrows(BackupProblem::class.java) { runBlocking { block() } }.message

    @Test
    fun `first-run setup, then delete everything leaves only the settings file`() = runBlocking {
        val app = DesktopApp()
        val container = setUp(app, "481937", RecoveryPhrase.generate())
        assertTrue(app.pin.isSetUp() && app.pin.hasRecovery() && app.settings.current().onboardingDone)
        container.plan.addTask("Buy milk", addToThree = false)

        app.deleteEverything()
        assertNull(app.open.value)
        assertFalse(app.pin.isSetUp())
        assertFalse(app.settings.current().onboardingDone)
        // Walks every file under the data folder; only the settings file may remain.
        val left = DesktopPaths.root.walk().filter { it.isFile }.toList()
        assertEquals(listOf(DesktopPaths.settings), left)
    }

    @Test
    fun `a backup without words is refused with its message`() = runBlocking {
        val app = DesktopApp()
        val container = setUp(app, "481937", null)
        val target = File(outside, "none.padsbackup")
        assertEquals(
            "Make your recovery words first. They're what opens a backup.",
            problem { container.saveBackup(app.pin, target) },
        )
        // A refused backup leaves no file behind at the target path.
        assertFalse(target.exists())
        app.lock()
    }

    @Test
    fun `backup then restore into an empty store brings rows and files back, once`() = runBlocking {
        val app = DesktopApp()
        val phrase = RecoveryPhrase.generate()
        val first = setUp(app, "481937", phrase)
        first.plan.addTask("Buy milk", addToThree = false)
        // A 5000-byte pattern lets the restored file be compared byte for byte.
        val sound = ByteArray(5000) { (it * 3).toByte() }
        first.toolbox.import(PickedDocument(File(outside, "Walk.mp3").apply { writeBytes(sound) }), "Calm").getOrThrow()
        val backup = File(outside, "b.padsbackup")
        assertEquals(1, first.saveBackup(app.pin, backup))
        // The backup begins with an 11-byte ASCII marker.
        assertEquals("PADSWINBAK1", String(backup.readBytes().copyOf(11)))

        // Another start on this computer: everything deleted, a new PIN, no words yet.
        app.deleteEverything()
        val second = setUp(app, "592604", null)
        // Dropping the last 100 bytes keeps a valid start but loses the end, which restore reports
        // as damaged rather than as the wrong kind of file.
        val truncated = File(outside, "cut.padsbackup").apply { writeBytes(backup.readBytes().copyOf(backup.length().toInt() - 100)) }
        val other = File(outside, "notes.padsbackup").apply { writeText("just some notes") }
        // Wrong words, a cut file and a file that isn't a backup each get their own message, and
        // none of them adds anything to the vault.
        assertTrue(problem { second.restoreBackup(backup, RecoveryPhrase.generate()) }!!.startsWith("Those words don't open this backup."))
        assertEquals("This backup is incomplete or damaged. Try another copy.", problem { second.restoreBackup(truncated, phrase) })
        assertEquals(
            "This isn't a PADS backup from a computer. Choose a file that ends in .padsbackup.",
            problem { second.restoreBackup(other, phrase) },
        )
        assertTrue(second.vault.fileNames().isEmpty())

        // Restoring into the empty store brings back the one file and the task row, and the file
        // reads back identical to what was imported.
        val restored = second.restoreBackup(backup, phrase)
        assertEquals(1, restored.filesAdded)
        assertEquals(listOf("Buy milk"), second.db.tasks().all().map { it.title })
        val resource = second.db.resources().all().single()
        assertArrayEquals(sound, second.vault.openToCache(resource.fileName, "mp3").readBytes())

        // A second restore of the same backup adds no files and no extra task, so restore skips
        // what is already there.
        val again = second.restoreBackup(backup, phrase)
        assertEquals(0, again.filesAdded)
        assertTrue(again.describe().startsWith("Nothing new to add."), again.describe())
        assertEquals(1, second.db.tasks().all().size)
        app.lock()
    }
}
