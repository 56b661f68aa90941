/*
 * Tests the encrypted database through AppContainer, starting each test from an emptied data
 * folder. The first test writes a row through each repository in one session, reads each one back
 * after reopening with the same key, and then shows that a new key cannot read the file. The
 * second test checks the limits on today's three and on anchors, and that a blank money month is
 * deleted. The last test opens a fresh database, rolls its schema back to version 3 with the raw
 * driver, and checks that it still works when reopened.
 */
package com.beltenix.pads.data

import androidx.sqlite.SQLiteException
import androidx.sqlite.execSQL
import com.beltenix.pads.TestStore
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.data.db.MigrationSql
import com.beltenix.pads.data.db.SqlCipherJdbcDriver
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.domain.CatchUp
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.GoalHorizon
import com.beltenix.pads.domain.GoalStatus
import com.beltenix.pads.domain.HabitDayState
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.ScheduleType
import com.beltenix.pads.ui.toolbox.PickedDocument
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File

/** Job 1 and 17: the encrypted store opens, and every repository writes and reads back. */
class StoreTest {
    /**
     * The day key is computed when the test instance is created and is compared with what the
     * repositories store for today.
     */
    private val today = LocalDays.key(LocalDays.today())

    @BeforeEach
    fun fresh() = TestStore.wipe()

    @Test
    fun `a row per table survives a reopen with the same key, and a wrong key fails`() {
        val key = TestStore.newKey()
        // This is a 1000-byte file for the toolbox import. The second session checks that its
        // recorded size is 1000.
        val pdf = File(DesktopPaths.root, "Guide.pdf").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        // Everything in this first session is written and then closed by TestStore.use before any
        // of it is read.
        TestStore.use(key) { app ->
            app.checkIns.saveMood(Mood.GREAT)
            app.checkIns.updateExtras(Energy.GOOD, setOf("calm"), "Slept well")
            app.plan.addTask("Call the bank", addToThree = true)
            app.plan.addWeight("Rent", 3)
            app.plan.turnIntoTask(app.plan.weights.first().single())
            app.life.saveGoal(null, LifeArea.HOME, "Paint the hall", "Light", GoalStatus.IN_PROGRESS, GoalHorizon.SEASON)
            app.life.saveHabit(null, LifeArea.WELLBEING, "Walk", ScheduleType.DAILY, 0, 1, "After lunch")
            app.life.setHabitDay(app.life.habits.first().single().id, LocalDays.today(), HabitDayState.DONE)
            app.people.save(ContactEntity(name = "Sam", preferred = "Phone", phone = "0123"))
            app.life.addReflection(LifeArea.HOME, "What helped?", "A walk")
            app.life.addNote(LifeArea.HOME, "Fix the tap")
            app.life.saveSteadyingPlan(LifeArea.HOME, "Short temper", "Step out", "Sam")
            assertTrue(app.tools.addAnchor("Breathe"))
            app.tools.saveWhatMatters("Be there", listOf("kindness"), listOf("friend"))
            app.tools.saveWords(null, "Slow is smooth", "Coach", LifeArea.WELLBEING)
            app.tools.saveMoney("2025-01", "Wages", "Rent", "", "", "")
            app.tools.saveReview(null, "Spring", "Walks", "", "", "", mapOf(LifeArea.HOME to "Calmer"))
            val sam = app.people.contacts.first().single()
            app.catchUps.save(null, sam.id, sam.name, CatchUp.Draft(goingWell = "Work"))
            // PACK is the JSON in the companion object. Adding it must give an Ok parse result.
            assertTrue(app.packs.add(PACK) is com.beltenix.pads.domain.PackParseResult.Ok)
            assertTrue(app.toolbox.import(PickedDocument(pdf), "Guides").isSuccess)
        }

        // This is a new container with the same key, so every read here proves the data survived
        // closing and reopening.
        TestStore.use(key) { app ->
            val checkIn = app.checkIns.today(today).first()!!
            // Mood and energy are stored by their names, and the single tag is stored as a plain
            // string.
            assertEquals(listOf("GREAT", "GOOD", "calm", "Slept well"), listOf(checkIn.mood, checkIn.energy, checkIn.tags, checkIn.note))
            val tasks = app.plan.tasks.first()
            // The titles are sorted because the test does not rely on the order of the tasks flow.
            assertEquals(listOf("Call the bank", "Rent"), tasks.map { it.title }.sorted())
            // Only the task added with addToThree appears in today's three. Rent, which was made
            // from a weight, does not.
            assertEquals(listOf("Call the bank"), app.plan.three(today).first().map { it.title })
            val weight = app.plan.weights.first().single()
            assertEquals(3, weight.impact)
            // turnIntoTask links the weight to the id of the task it created.
            assertEquals(tasks.single { it.title == "Rent" }.id, weight.linkedTaskId)
            assertEquals("SEASON", app.life.goals.first().single().horizon)
            // entriesSince(today) includes today's entry, which was logged DONE above.
            assertEquals("DONE", app.life.entriesSince(today).first().single().state)
            assertEquals("0123", app.people.contacts.first().single().phone)
            assertEquals("A walk", app.life.reflections(LifeArea.HOME).first().single().text)
            assertEquals("Fix the tap", app.life.notes(LifeArea.HOME).first().single().text)
            assertEquals("Sam", app.life.steadyingPlan(LifeArea.HOME).first()!!.talkTo)
            assertEquals("Breathe", app.tools.anchors.first().single().text)
            assertEquals("kindness", app.tools.whatMatters.first()!!.valueWords)
            assertEquals("Coach", app.tools.words.first().single().source)
            assertEquals("Wages", app.tools.money.first().single().comingIn)
            assertEquals("Spring", app.tools.reviews.first().single().label)
            assertEquals(app.people.contacts.first().single().id, app.catchUps.all.first().single().contactId)
            assertEquals("settling-in", app.packs.packs.first().single().id)
            assertEquals("Breathing", app.packs.guides("toolbox").first().single().title)
            assertEquals(1000L, app.toolbox.resources.first().single().sizeBytes)
        }

        // A different random key cannot read the file. The failure surfaces as SQLiteException
        // when the file is opened or first queried.
        assertThrows(SQLiteException::class.java) {
            TestStore.use(TestStore.newKey()) { it.plan.tasks.first() }
        }
    }

    @Test
    fun `a fourth of today's three, a fifth anchor are refused, and a blank money month is deleted`() {
        TestStore.use(TestStore.newKey()) { app ->
            for (title in listOf("One", "Two", "Three")) app.plan.addTask(title, addToThree = true)
            // Three tasks already fill today's three, so a fourth pick returns false. The orders
            // stay 0, 1 and 2.
            assertFalse(app.plan.pickForThree("Four"))
            assertEquals(listOf(0, 1, 2), app.plan.three(today).first().map { it.threeOrder })

            // Four anchors are accepted, the fifth addAnchor call returns false, and the count
            // stays at 4.
            repeat(4) { assertTrue(app.tools.addAnchor("Anchor $it")) }
            assertFalse(app.tools.addAnchor("Fifth"))
            assertEquals(4, app.tools.anchors.first().size)

            app.tools.saveMoney("2025-02", "Wages", "", "", "", "")
            // Saving the same month with every field blank deletes the month's row. A single space
            // counts as blank here.
            app.tools.saveMoney("2025-02", " ", "", "", "", "")
            assertTrue(app.tools.money.first().isEmpty())
        }
    }

    @Test
    fun `a version 3 database is migrated on open`() {
        val key = TestStore.newKey()
        // The first open creates the database at the current schema and closes it again.
        TestStore.use(key) { it.plan.tasks.first() }
        // Turn the new file back into version 3: drop what V3_TO_V4 adds, then recreate the rest.
        SqlCipherJdbcDriver(key).open(DesktopPaths.database.path).use { c ->
            for (table in listOf("sharing_identity", "shares", "share_summaries", "content_packs", "pack_guides")) {
                c.execSQL("DROP TABLE `$table`")
            }
            MigrationSql.V2_TO_V3.forEach { c.execSQL(it) }
            // SQLite keeps the schema version in user_version. Setting it to 3 makes the next open
            // treat this file as a version 3 database.
            c.execSQL("PRAGMA user_version = 3")
        }
        TestStore.use(key) { app ->
            app.plan.addTask("After the move", addToThree = false)
            // After the migration the pack tables exist but are empty. Adding a task and reading
            // tasks also work on the migrated file.
            assertNull(app.packs.pack("settling-in"))
            assertEquals(1, app.plan.tasks.first().size)
        }
    }

    companion object {
        /**
         * Declares a pack with id settling-in and audience toolbox, holding one guide titled
         * Breathing. The first test checks both of these values.
         */
        const val PACK = """{"format": "pads-pack", "version": 1, "id": "settling-in", "title": "Settling in",
            "author": "PADS", "audience": "toolbox", "guides": [{"title": "Breathing", "category": "Calm",
            "minutes": 2, "summary": "Four counts in, four out.", "more": ["Sit down first."]}]}"""
    }
}
