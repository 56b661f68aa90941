/*
 * Runs the device sync flow between two Device instances signed in to one account on a
 * StandInServer. It covers turning sync on, linking, an edit crossing over, check-in notes
 * merging, a file longer than one part, removing a device and turning sync off. State carries from
 * one ordered test to the next, so no test can run alone: Order 1's task is the one edited in
 * Order 3, and the link made in Order 2 is broken in Order 6 and made again in Order 7. PER_CLASS
 * lifecycle keeps the devices built in start alive across all tests until stop closes their
 * databases and the server.
 */
package com.beltenix.pads.sync

import com.beltenix.pads.TestStore
import com.beltenix.pads.data.CheckInRepository
import com.beltenix.pads.data.PlanRepository
import com.beltenix.pads.data.ToolboxRepository
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.openDesktop
import com.beltenix.pads.data.security.FileVault
import com.beltenix.pads.data.sharing.SessionStore
import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.data.sync.DesktopSyncPlatform
import com.beltenix.pads.data.sync.DeviceSyncLabel
import com.beltenix.pads.data.sync.SyncEngine
import com.beltenix.pads.data.sync.SyncPlatform
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.stubs.StandInServer
import com.beltenix.pads.ui.toolbox.PickedDocument
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/**
 * Device sync jobs between two computers, A and B, signed in to one account on the stand-in
 * backend. Each store and engine is built as AppContainer builds them, pointed at the stand-in:
 * A over the data folder's files, B over its own database and session in a folder beside them
 * (one process resolves one data folder, so B's sync state is kept there too). The jobs run in
 * order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class DeviceSyncTest {
    /**
     * Set once in start and shared by every ordered test.
     */
    private lateinit var server: StandInServer
    private lateinit var a: Device
    private lateinit var b: Device

    /** One device's store, sign-in, sync engine and the repositories its screens use. */
    private inner class Device(database: File, session: File, state: File?) {
        /**
         * This one key opens the database, seals the vault and the session, and is handed to the
         * sync platform as its database key.
         */
        val key = TestStore.newKey()
        val db = PadsDatabase.openDesktop(database, key)
        val vault = FileVault { key }
        /**
         * Device is an inner class so it can read the server's url and key from the enclosing
         * test.
         */
        val api = SharingApi(server.url, server.key, SessionStore({ key }, session))
        /**
         * With no state file (device A), the DesktopSyncPlatform is used as is. Otherwise every
         * member is delegated except the three state methods, which read, write and delete the
         * given file so B's sync state stays in its own folder. readState returns null while that
         * file does not exist.
         */
        val sync = SyncEngine(api, DesktopSyncPlatform(db = { db }, vault = vault, databaseKey = { key }).let { desktop ->
            if (state == null) desktop else object : SyncPlatform by desktop {
                override fun readState() = state.takeIf { it.exists() }?.readText()
                override fun writeState(json: String) = state.writeText(json)
                override fun clearState() {
                    state.delete()
                }
            }
        })
        val plan = PlanRepository(db)
        val checkIns = CheckInRepository(db)
        val toolbox = ToolboxRepository(db, vault)

        /**
         * Signs in by asking the server to send a code, then verifying with the last code the
         * server issued for that address; the !! fails if none was issued.
         */
        suspend fun signIn() {
            api.sendCode(EMAIL)
            api.verifyCode(EMAIL, server.lastCode(EMAIL)!!)
        }

        /**
         * Today's check-in note, or an empty string when there is no check-in or no note.
         */
        suspend fun note() = checkIns.today(LocalDays.key(LocalDays.today())).first()?.note.orEmpty()
    }

    @BeforeAll
    fun start() = runBlocking {
        server = TestStore.standIn()
        // A uses the data folder's own database and session with the platform's own sync state.
        a = Device(DesktopPaths.database, DesktopPaths.session, null)
        val dirB = File(DesktopPaths.root, "b").apply { mkdirs() }
        // B's database, session and sync state live in a "b" folder created under the data root.
        b = Device(File(dirB, "pads.db"), File(dirB, "session.sealed"), File(dirB, "sync.json"))
        a.signIn()
        b.signIn()
    }

    @AfterAll
    fun stop() {
        b.db.close()
        a.db.close()
        server.stop()
    }

    /** B offers a code, A claims it; both show one safety code; A approves and B finishes. */
    private suspend fun link() = coroutineScope {
        val offer = b.sync.offerLink()
        // claim runs concurrently on the IO dispatcher while B is polled below, and is awaited
        // only after B reports a safety code.
        val claim = async(Dispatchers.IO) { a.sync.claim(offer.code) }
        var safety: String? = null
        // Polls every 300 ms until B's link progress carries a safety code; there is no time
        // limit, so a link that never progresses keeps the test waiting.
        while (safety == null) {
            delay(300)
            safety = b.sync.linkProgress().safetyCode
        }
        val claimed = claim.await()!!
        // The safety code B shows must equal the one A's claim returned.
        assertEquals(safety, claimed.safetyCode)
        // Before it is approved, B already lists the account's linked device.
        assertEquals(1, b.sync.devices().count { !it.thisDevice })
        a.sync.approve(claimed)
        assertTrue(b.sync.finishLink())
        // syncNow after finishLink pulls the account's data onto B, which the Order 2 test then
        // reads.
        b.sync.syncNow()
    }

    @Test
    @Order(1)
    fun `sync turns on with this computer's data queued, and a second start is refused`() = runBlocking {
        a.plan.addTask("Call the bank", addToThree = false)
        // The task is added before sync starts, so it is already waiting to go up when startHere
        // runs.
        a.sync.startHere()
        // The status is SYNCING right after startHere, and after syncNow it is on, SYNCED, and has
        // nothing waiting.
        assertEquals(DeviceSyncLabel.SYNCING, a.sync.status.value.label)
        a.sync.syncNow()
        val status = a.sync.status.value
        assertEquals(listOf(true, DeviceSyncLabel.SYNCED, 0), listOf(status.on, status.label, status.waiting))
        // After the upload, usage reports at least one item for the account.
        assertTrue(a.sync.usage().first >= 1)
        // B is on the same account, so its startHere throws SyncAlreadyOnException and B stays
        // off.
        assertThrows(SyncEngine.SyncAlreadyOnException::class.java) { runBlocking { b.sync.startHere() } }
        assertFalse(b.sync.status.value.on)
    }

    @Test
    @Order(2)
    fun `a device links with the same safety code on both, takes the account's data, and is renamed`() = runBlocking {
        // A code that was never offered makes claim return null.
        assertNull(a.sync.claim("2345 6789"))
        link()
        assertEquals(listOf("Call the bank"), b.plan.tasks.first().map { it.title })
        b.sync.rename("Laptop")
        // Of the devices A lists, exactly one now carries B's new name.
        assertEquals(listOf(false, true), a.sync.devices().map { it.name == "Laptop" }.sorted())
    }

    @Test
    @Order(3)
    fun `a task edited on A appears on B`() = runBlocking {
        // single() relies on Order 1's task still being the only one.
        a.plan.updateTask(a.plan.tasks.first().single().copy(title = "Call the bank about the loan"))
        a.sync.syncNow()
        b.sync.syncNow()
        assertEquals(listOf("Call the bank about the loan"), b.plan.tasks.first().map { it.title })
        // Once B has pulled the edit, it has nothing waiting to send.
        assertEquals(0, b.sync.status.value.waiting)
    }

    @Test
    @Order(4)
    fun `check-ins written on both the same day merge their notes`() = runBlocking {
        a.checkIns.saveMood(Mood.OK)
        a.checkIns.updateExtras(Energy.entries.first(), emptySet(), "Slept well")
        a.sync.syncNow()
        b.checkIns.saveMood(Mood.GREAT)
        b.checkIns.updateExtras(null, emptySet(), "Walked at lunch")
        b.sync.syncNow()
        a.sync.syncNow()
        // Both devices end with the two notes joined by a blank line, B's note first.
        assertEquals("Walked at lunch\n\nSlept well", b.note())
        assertEquals(b.note(), a.note())
    }

    @Test
    @Order(5)
    fun `a toolbox file reaches B with the same bytes`() = runBlocking {
        // FILE_PART + 1000 bytes make the file longer than one FILE_PART; the seeded Random gives
        // the same bytes on every run.
        val bytes = Random(7).nextBytes(SyncEngine.FILE_PART + 1000)
        val source = File(DesktopPaths.root, "Breathing.pdf").apply { writeBytes(bytes) }
        // The category is given here; the title checked on B is the file name without its
        // extension.
        a.toolbox.import(PickedDocument(source), "Calm").getOrThrow()
        a.sync.syncNow()
        b.sync.syncNow()
        val got = b.toolbox.resources.first().single()
        assertEquals("Breathing", got.title)
        // copyPlainTo writes B's stored copy out as plain bytes, which must match the source
        // exactly.
        assertArrayEquals(bytes, ByteArrayOutputStream().also { b.vault.copyPlainTo(got.fileName, it) }.toByteArray())
    }

    @Test
    @Order(6)
    fun `a removed device is told so on its next sync and keeps its data`() = runBlocking {
        // A removes the one device that is not itself, which is B.
        a.sync.remove(a.sync.devices().single { !it.thisDevice }.id)
        b.sync.syncNow()
        val status = b.sync.status.value
        // B learns of the removal only on its next sync: it reports removed with this problem text
        // and still has its one task.
        assertTrue(status.removed)
        assertEquals("This device was removed from your other device, so it no longer syncs.", status.problem)
        assertEquals(1, b.plan.tasks.first().size)
        // A keeps syncing normally after removing B.
        a.sync.syncNow()
        assertEquals(DeviceSyncLabel.SYNCED, a.sync.status.value.label)
    }

    @Test
    @Order(7)
    fun `sync turned off on A ends it on B too, and both keep their data`() = runBlocking {
        // B is linked again, since Order 6 removed it.
        link()
        assertEquals(1, b.plan.tasks.first().size)
        // turnOff takes effect on A at once; B finds out on its next sync, A then lists no
        // devices, and B keeps its task.
        a.sync.turnOff()
        assertFalse(a.sync.status.value.on)
        b.sync.syncNow()
        assertEquals("Sync was turned off from your other device. Everything here stays.", b.sync.status.value.problem)
        assertTrue(a.sync.devices().isEmpty())
        assertEquals(1, b.plan.tasks.first().size)
    }

    private companion object {
        /**
         * The one account both devices sign in with.
         */
        const val EMAIL = "sam@example.com"
    }
}
