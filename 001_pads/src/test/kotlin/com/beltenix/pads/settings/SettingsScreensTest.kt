/*
 * Tests the Settings, Your data and Backup helpers as the screens call them, over either a wiped
 * test store or a DesktopApp set up as Welcome leaves it. Settings taps are read back through
 * settings.current(). Exports are written to JSON and merged back in, with a pending state holding
 * any export that still needs a choice about contacts. The recovery-words and PIN-change dialog
 * helpers report by filling Compose state holders and calling a done callback, which the tests
 * record. The backup test ends by deleting everything and checking that the PIN file is gone
 * before the cleared settings reach a collector.
 */
package com.beltenix.pads.settings

import androidx.compose.runtime.mutableStateOf
import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.TestStore
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.data.export.ExportData
import com.beltenix.pads.data.prefs.ThemeChoice
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.desktop.quiet
import com.beltenix.pads.desktop.security.PinVault
import com.beltenix.pads.desktop.ui.checkPinForRecoveryWords
import com.beltenix.pads.desktop.ui.pinChangeApply
import com.beltenix.pads.desktop.ui.pinChangeUnlockCheck
import com.beltenix.pads.desktop.ui.saveRecoveryWords
import com.beltenix.pads.domain.RecoveryPhrase
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.settings.ExportKind
import com.beltenix.pads.ui.settings.REMINDER_TIMES
import com.beltenix.pads.ui.settings.addTasksSummary
import com.beltenix.pads.ui.settings.deleteEverything
import com.beltenix.pads.ui.settings.mergeSummary
import com.beltenix.pads.ui.settings.openExportSummary
import com.beltenix.pads.ui.settings.restoreFrom
import com.beltenix.pads.ui.settings.saveBackupTo
import com.beltenix.pads.ui.settings.setQuietHours
import com.beltenix.pads.ui.settings.setReminder
import com.beltenix.pads.ui.settings.setTheme
import com.beltenix.pads.ui.settings.textReader
import com.beltenix.pads.ui.settings.writeExport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.time.LocalTime

/** Jobs J18 and J20–J27 through the helpers the Settings, Your data and Backup screens call. */
class SettingsScreensTest {
    /**
     * Collects toasts from the fifth AppActions callback; only the settings test reads it.
     */
    private val toasts = mutableListOf<String>()
    private val actions = AppActions({}, {}, { _, _ -> }, {}, { toasts += it })

    @BeforeEach
    fun fresh() = TestStore.wipe()

    /** A set-up vault as Welcome leaves it, open with [pin]. */
    private suspend fun setUp(pin: String): Pair<DesktopApp, AppContainer> {
        val app = DesktopApp()
        app.unlock(app.pin.create(pin))
        app.settings.completeOnboarding("Sam")
        return app to app.open.value!!
    }

    @Test
    fun `settings changed on the screen read back, and reminder times avoid quiet hours`() {
        TestStore.use(TestStore.newKey()) { c ->
            // What the lock and reminder chips call on a tap.
            c.settings.setLockTimeout(5)
            c.settings.setReminderTime(12, 30)
            setTheme(c, ThemeChoice.DARK)
            // Turning the reminder on is the only call here that shows a toast; the other calls
            // add nothing to the list.
            setReminder(c, true, actions)
            setQuietHours(c, false)
            val s = c.settings.current()
            assertEquals(5, s.lockTimeoutMinutes)
            assertEquals(12 to 30, s.reminderHour to s.reminderMinute)
            assertEquals(ThemeChoice.DARK, s.theme)
            assertTrue(s.reminderEnabled)
            assertFalse(s.quietHoursEnabled)
            assertEquals(listOf("Reminder on. It never shows anything personal."), toasts)
        }
        // REMINDER_TIMES includes 8:30, and none of its times fall in quiet hours as quiet()
        // judges them.
        assertTrue(8 to 30 in REMINDER_TIMES)
        assertTrue(REMINDER_TIMES.none { (h, m) -> quiet(LocalTime.of(h, m)) })
    }

    @Test
    fun `an export without contacts merges straight away, contacts can be left out, an empty list adds nothing`() {
        // The export file lives in the data folder, which fresh() wipes before each test.
        val json = File(DesktopPaths.root, "export.json")
        val pending = mutableStateOf<ExportData?>(null)
        TestStore.use(TestStore.newKey()) { c ->
            c.plan.addTask("Buy milk", addToThree = false)
            writeExport(ExportKind.JSON, c, json)
            // Deleting the tasks after the export leaves the merge one task to add back.
            c.db.tasks().all().forEach { c.db.tasks().delete(it) }
            // An export with no contacts merges at once: openExportSummary returns the summary and
            // leaves pending null.
            assertEquals("Added 1 task.", openExportSummary(json, c, pending))
            assertNull(pending.value)

            c.people.save(ContactEntity(name = "Ana", preferred = "Signal", signal = "ana"))
            writeExport(ExportKind.JSON, c, json)
            c.people.delete(c.people.contacts.first().single())
            // With a contact in it, the export is parked in pending and null is returned while the
            // choice about contacts waits; merging with withContacts false adds nothing and the
            // contact stays deleted.
            assertNull(openExportSummary(json, c, pending))
            assertTrue(mergeSummary(c, pending.value!!, withContacts = false).startsWith("Nothing new to add."))
            assertTrue(c.people.contacts.first().isEmpty())

            // A checked item and blank lines give no tasks, so the helper answers with how to lay
            // them out.
            assertEquals("There weren't any tasks to add. Put one task on each line.", addTasksSummary(textReader("- [x] Done\n\n"), c))
        }
    }

    @Test
    fun `a backup asks for words first, is recorded, and restores with the words that made it`() = runBlocking {
        val (app, c) = setUp("481937")
        c.plan.addTask("Buy milk", addToThree = false)
        val file = File(DesktopPaths.root, "b.padsbackup")
        val noWords = "Make your recovery words first. They're what opens a backup."
        // Without words, saveBackupTo returns the problem text and also stores it in settings as
        // backupProblem.
        assertEquals(noWords, saveBackupTo(app, c, file))
        assertEquals(noWords, c.settings.current().backupProblem)

        // The recovery words dialog: the PIN, then the new words.
        val checked = mutableStateOf(false)
        val message = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        val done = mutableListOf<Boolean>()
        // The right PIN sets checked; saveRecoveryWords then reports true through done, exactly
        // once.
        checkPinForRecoveryWords({ done += it }, app, "481937", checked, message, mutableStateOf(0), busy)
        assertTrue(checked.value)
        val phrase = RecoveryPhrase.generate()
        saveRecoveryWords({ done += it }, c, app, phrase, busy, message)
        assertEquals(listOf(true), done)

        // The second save succeeds, records lastBackupAt and clears backupProblem.
        assertEquals("Backup saved as b.padsbackup.", saveBackupTo(app, c, file))
        val s = c.settings.current()
        assertTrue(s.lastBackupAt > 0 && s.backupProblem.isEmpty())

        // restoreFrom counts the words before trying the file, so a two-word entry is answered
        // without opening the backup.
        assertEquals("That's 2 words. Your recovery words are twelve.", restoreFrom(c, file, "two words"))
        assertTrue(restoreFrom(c, file, RecoveryPhrase.generate().text).startsWith("Those words don't open this backup."))
        c.db.tasks().all().forEach { c.db.tasks().delete(it) }
        // Uppercase words still open the backup, so the match ignores case.
        assertEquals("Added 1 task.", restoreFrom(c, file, phrase.text.uppercase()))
        assertEquals(listOf("Buy milk"), c.db.tasks().all().map { it.title })

        // Delete everything: only the settings file is left, and setup shows again. When the
        // cleared settings redraw the screen, the PIN file is already gone.
        val pinAtRedraw = async(Dispatchers.Unconfined) { app.settings.settings.first { !it.onboardingDone }; app.pin.isSetUp() }
        deleteEverything(app)
        assertFalse(pinAtRedraw.await())
        assertNull(app.open.value)
        assertFalse(app.pin.isSetUp() || app.settings.current().onboardingDone)
        assertEquals(listOf(DesktopPaths.settings), DesktopPaths.root.walk().filter { it.isFile && it != file }.toList())
    }

    @Test
    fun `a PIN change checks the current PIN, then only the new PIN opens`() = runBlocking {
        val (app, c) = setUp("481937")
        val checked = mutableStateOf(false)
        val message = mutableStateOf<String?>(null)
        val clear = mutableStateOf(0)
        val done = mutableListOf<Boolean>()
        // A wrong PIN leaves checked false and sets the message; the right one sets checked and
        // clears the message, and clear goes up once per try, ending at 2.
        pinChangeUnlockCheck({ done += it }, app, "000001", checked, message, clear)
        assertFalse(checked.value)
        assertEquals("That PIN isn't right.", message.value)
        pinChangeUnlockCheck({ done += it }, app, "481937", checked, message, clear)
        assertTrue(checked.value)
        assertNull(message.value)
        assertEquals(2, clear.value)

        // pinChangeApply reports true once; afterwards the old PIN gives Wrong and the new one
        // gives Opened.
        pinChangeApply({ done += it }, c, app, "592604")
        assertEquals(listOf(true), done)
        assertTrue(app.pin.unlock("481937") is PinVault.Unlock.Wrong)
        assertTrue(app.pin.unlock("592604") is PinVault.Unlock.Opened)
        // Locks the app before the test ends, closing the container that setUp opened.
        app.lock()
    }
}
