/*
 * Tests four things: exporting a filled store to JSON and CSV, merging a JSON export into a second
 * store with a different key, refusing import text that is too deep or too long, and adding tasks
 * from a pasted list. Each test starts from an emptied data folder. The export files are written
 * inside that folder, so the next wipe removes them as well. fill puts one record of each kind
 * that the merge summary counts. It also links a weight to a task, a habit day to a habit and a
 * catch-up to a contact, so the merge test can check that those links point at new ids.
 */
package com.beltenix.pads.data

import androidx.compose.runtime.mutableStateOf
import com.beltenix.pads.AppContainer
import com.beltenix.pads.TestStore
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.data.export.DataExport
import com.beltenix.pads.data.export.ExportData
import com.beltenix.pads.data.export.ImportProblem
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.domain.CatchUp
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.ScheduleType
import com.beltenix.pads.domain.HabitDayState
import com.beltenix.pads.ui.settings.ExportKind
import com.beltenix.pads.ui.settings.addTasksSummary
import com.beltenix.pads.ui.settings.mergeSummary
import com.beltenix.pads.ui.settings.openExportSummary
import com.beltenix.pads.ui.settings.writeExport
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File

/** Jobs 10, 11 and 12: export to JSON or CSV, import an export, add tasks from a list. */
class ExportImportTest {
    /**
     * This is a getter, so the File is rebuilt from DesktopPaths.root on every use.
     */
    private val json get() = File(DesktopPaths.root, "export.json")

    @BeforeEach
    fun fresh() = TestStore.wipe()

    private suspend fun fill(app: AppContainer) {
        app.checkIns.saveMood(Mood.OK)
        // The note contains quotes and a comma, and there are two tags. The CSV assertion below
        // relies on both to test quoting.
        app.checkIns.updateExtras(null, setOf("tired", "ok"), "Said \"no\", finally")
        app.plan.addWeight("Car", 2)
        app.plan.turnIntoTask(app.plan.weights.first().single())
        app.life.saveHabit(null, LifeArea.WELLBEING, "Stretch", ScheduleType.DAILY, 0, 1, "")
        app.life.setHabitDay(app.life.habits.first().single().id, LocalDays.today(), HabitDayState.SKIPPED)
        app.people.save(ContactEntity(name = "Ana", preferred = "Signal", signal = "ana"))
        val ana = app.people.contacts.first().single()
        app.catchUps.save(null, ana.id, ana.name, CatchUp.Draft(onMyMind = "Moving"))
        app.tools.saveWhatMatters("Steady", listOf("calm"), emptyList())
        app.tools.addAnchor("Tea")
    }

    @Test
    fun `a JSON export reads back and the CSV has its header`() {
        TestStore.use(TestStore.newKey()) { app ->
            fill(app)
            writeExport(ExportKind.JSON, app, json)
            // The parsed file must equal a fresh collection from the database, so the JSON round
            // trip loses nothing.
            assertEquals(DataExport.collect(app.db), DataExport.parse(json.readText()))

            val csv = File(DesktopPaths.root, "checkins.csv")
            writeExport(ExportKind.CSV, app, csv)
            val day = LocalDays.key(LocalDays.today())
            // Rows end with CRLF, and energy is empty because none was set. The tags are joined
            // with ", " and quoted because of the comma. Inner quotes are doubled, so Said "no",
            // finally becomes "Said ""no"", finally".
            assertEquals("localDay,mood,energy,tags,note\r\n$day,OK,,\"tired, ok\",\"Said \"\"no\"\", finally\"\r\n", csv.readText())
        }
    }

    @Test
    fun `an export merges into another store once, remapping its links`() {
        // The first store writes the export under its own random key.
        TestStore.use(TestStore.newKey()) { app -> fill(app); writeExport(ExportKind.JSON, app, json) }
        // The export is held in memory across the wipe, which would otherwise delete it with the
        // first store's database.
        val saved = json.readBytes()
        TestStore.wipe()
        json.writeBytes(saved)
        TestStore.use(TestStore.newKey()) { app ->
            app.plan.addTask("Already here", addToThree = false)
            val pending = mutableStateOf<ExportData?>(null)
            // On this valid file openExportSummary returns null and puts the parsed export into
            // pending. mergeSummary then reads it from there.
            assertNull(openExportSummary(json, app, pending))
            assertEquals(
                "Added 1 check-in, 1 task, 1 thing on your mind, 1 habit, 1 habit day, 1 contact, " +
                    "1 anchor, 1 what matters and 1 catch-up.",
                mergeSummary(app, pending.value!!, withContacts = true),
            )
            // The weight's link must point at the id the Car task received in this store, not at
            // its id in the exported store.
            val car = app.plan.tasks.first().single { it.title == "Car" }
            assertEquals(car.id, app.plan.weights.first().single().linkedTaskId)
            assertEquals(app.people.contacts.first().single().id, app.catchUps.all.first().single().contactId)
            assertEquals(app.life.habits.first().single().id, app.life.entriesSince("2000-01-01").first().single().habitId)

            // Merging the same export a second time adds nothing. The nine records counted in the
            // first summary are all reported as already present.
            assertEquals(
                "Nothing new to add. 9 were already here, so they were left as they are.",
                mergeSummary(app, pending.value!!, withContacts = true),
            )
        }
    }

    @Test
    fun `files too deep or too long are refused`() {
        // The first text has arrays nested nine deep under tasks, and the second has a
        // 20,000-character note. Each must throw ImportProblem instead of being parsed.
        val deep = """{"format":"pads-export","version":1,"tasks":[[[[[[[[[]]]]]]]]]}"""
        val long = """{"format":"pads-export","version":1,"note":"${"x".repeat(20_000)}"}"""
        for (text in listOf(deep, long)) {
            assertThrows(ImportProblem::class.java) { DataExport.parse(text) }
        }
    }

    @Test
    fun `a task list adds only new open tasks`() {
        // In the first list, the unchecked item and the numbered item are added. The checked "[x]"
        // item is skipped, and "buy MILK" matches "Buy milk" regardless of case, so 2 tasks are
        // added.
        TestStore.use(TestStore.newKey()) { app ->
            assertEquals(
                "Added 2 tasks to My Plan's Inbox.",
                addTasksSummary({ "- [ ] Buy milk\n- [x] Old\n1. Call Mum\nbuy MILK" }, app),
            )
            // "Call mum" matches the existing "Call Mum" regardless of case and is left out. Only
            // "Post the letter" is added.
            assertEquals(
                "Added 1 task to My Plan's Inbox. 1 was already on your list, so it was left out.",
                addTasksSummary({ "Call mum\nPost the letter" }, app),
            )
            // Every task added from a list is placed in the INBOX state.
            assertTrue(app.plan.tasks.first().all { it.state == "INBOX" })
        }
    }
}
