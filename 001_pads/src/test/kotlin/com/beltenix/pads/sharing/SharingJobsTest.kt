/*
 * Runs fourteen ordered jobs against one StandInServer that start() launches and stop() shuts
 * down. The instance-per-class lifecycle keeps state in fields from job to job: the server, A's
 * container, both Person objects and taskId. B's Person is replaced by a fresh computer in job 11,
 * so later jobs talk to that one. Each body runs in runBlocking because every repository call
 * suspends. A job run alone or out of order meets a server and database state its assertions don't
 * expect.
 */
package com.beltenix.pads.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.TestStore
import com.beltenix.pads.copyVaultBytes
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.openDesktop
import com.beltenix.pads.data.sharing.GoalSuggestion
import com.beltenix.pads.data.sharing.KeyPins
import com.beltenix.pads.data.sharing.RealtimeClient
import com.beltenix.pads.data.sharing.ReceivedItem
import com.beltenix.pads.data.sharing.SessionStore
import com.beltenix.pads.data.sharing.ShareOutcome
import com.beltenix.pads.data.sharing.SharePermission
import com.beltenix.pads.data.sharing.ShareType
import com.beltenix.pads.data.sharing.SharedFiles
import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.data.sharing.SharingRepository
import com.beltenix.pads.data.sharing.SharingRepository.ClaimResult
import com.beltenix.pads.data.sharing.SyncState
import com.beltenix.pads.data.sharing.state
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.phoneAndComputerName
import com.beltenix.pads.stubs.StandInServer
import com.beltenix.pads.ui.toolbox.PickedDocument
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/**
 * Mentor sharing jobs between two people on the stand-in backend: A, the mentee, over the data
 * folder's container, and B, the mentor, over a database and files of their own beside it (one
 * process resolves one data folder). Each SharingRepository is built as AppContainer builds it,
 * its SharingApi pointed at the stand-in. The jobs run in order, each on what the last one left.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class SharingJobsTest {
    /**
     * Its url and key feed every SharingApi, lastCode reads the code it recorded for an address,
     * and advanceClock moves its time for every later job.
     */
    private lateinit var server: StandInServer
    /**
     * A's container over the data folder; its db, plan and toolbox feed A's Person and the jobs.
     */
    private lateinit var app: AppContainer
    private lateinit var a: Person
    /**
     * Reassigned in job 11, so jobs 12 to 14 see B's second computer.
     */
    private lateinit var b: Person
    /**
     * Every database computer() opens, closed in stop(); A's database is closed through
     * app.close() instead.
     */
    private val opened = mutableListOf<PadsDatabase>()
    /**
     * Set by job 3 and read by jobs 4, 5 and 11's final check; it stays 0 until job 3 runs.
     */
    private var taskId = 0L

    /** One person's session, key pins and sharing repository, over their own files in [dir]. */
    private inner class Person(
        val email: String,
        val db: PadsDatabase,
        val key: ByteArray,
        val dir: File,
        val phone: suspend () -> Pair<String, String>,
        val readFile: suspend (String) -> ByteArray = { error("Only A shares files.") },
    ) {
        // Job 1 reads it back through a second Person over the same folder and key, and jobs 13
        // and 14 check that it is gone.
        val session = File(dir, "session.sealed")
        // Built when the Person is constructed and reading server, so server must be set before
        // any Person exists; start() sets it first.
        val api = SharingApi(server.url, server.key, SessionStore({ key }, session))
        // readFile falls back to an error, so only A, given copyVaultBytes, can share a file.
        val sharing = SharingRepository(
            db = { db },
            api = api,
            pins = KeyPins(File(dir, "sharing.pins.json")),
            readFile = readFile,
            phone = phone,
        )

        suspend fun signIn(name: String) {
            sharing.sendCode(email)
            sharing.verifyCode(email, server.lastCode(email)!!, name)
        }

        /** The one open tie this person is in, freshly loaded. */
        suspend fun tie() = sharing.refresh().mentorships.single()

        /** What the mentee has shared with this mentor. */
        suspend fun received(): List<ReceivedItem> = sharing.receivedFrom(tie()).items
    }

    /** [email] on a computer of its own: a fresh database and files in folder [name]. */
    private fun computer(email: String, name: String): Person {
        // mkdirs so that openDesktop can create pads.db inside the folder.
        val dir = File(DesktopPaths.root, name).apply { mkdirs() }
        val key = TestStore.newKey()
        val db = PadsDatabase.openDesktop(File(dir, "pads.db"), key).also { opened += it }
        // A random id per computer, so each one registers as its own phone, with the folder name
        // in its display name.
        val device = UUID.randomUUID().toString()
        return Person(email, db, key, dir, { device to "$name (Windows)" })
    }

    /**
     * reified lets T::class.java be read, which needs inline; a block that throws nothing yields
     * null and fails assertInstanceOf, as does a different type.
     */
    private suspend inline fun <reified T : Throwable> refused(crossinline block: suspend () -> Unit): T {
        val e = runCatching { block() }.exceptionOrNull()
        return assertInstanceOf(T::class.java, e)
    }

    @BeforeAll
    fun start() {
        // standIn() wipes the data folder first, so the container opened next starts on an empty
        // database.
        server = TestStore.standIn()
        val key = TestStore.newKey()
        app = TestStore.open(key)
        // A keeps its session and pins in DesktopPaths.data beside the container's own files, and
        // reads file bytes through copyVaultBytes.
        a = Person(A_MAIL, app.db, key, DesktopPaths.data, { phoneAndComputerName(app) }, { copyVaultBytes(app, it) })
        b = computer(B_MAIL, "b")
    }

    @AfterAll
    fun stop() {
        // B's databases close first, then A's container, and the server last.
        opened.forEach { it.close() }
        app.close()
        server.stop()
    }

    @Test
    @Order(1)
    fun `sign in with the emailed code, and a wrong code is refused`() = runBlocking {
        a.sharing.sendCode(A_MAIL)
        val code = server.lastCode(A_MAIL)!!
        // The next code up, wrapped into six digits: 999999 gives (999999 + 1) % 1_000_000 = 0,
        // padded to "000000". It never equals the real code.
        val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        refused<SharingApi.ApiException> { a.sharing.verifyCode(A_MAIL, wrong, "Ana") }
        // A refused code leaves the status signed out.
        assertFalse(a.sharing.status.value.signedIn)

        a.sharing.verifyCode(A_MAIL, code, "Ana")
        assertTrue(a.sharing.status.value.signedIn)
        // This computer is registered under its own phone id.
        assertTrue(a.sharing.phones().single().thisPhone)
        // A restart reads the sealed session back.
        assertTrue(Person(A_MAIL, app.db, a.key, a.dir, a.phone).sharing.status.value.signedIn)
        // B signs in here, so every later job finds both people signed in.
        b.signIn("Ben")
    }

    @Test
    @Order(2)
    fun `invite, claim and accept, with own, reused and expired codes refused`() = runBlocking {
        val invite = a.sharing.createInvite()
        // A claiming its own invite gets OwnCode, while B's claim returns the inviter's name.
        assertEquals(ClaimResult.OwnCode, a.sharing.claim(invite.code))
        assertEquals(ClaimResult.Claimed("Ana"), b.sharing.claim(invite.code))
        val claimed = a.tie()
        // After B's claim the tie waits on A, and A's yes makes it active.
        assertTrue(claimed.awaitingMyConfirmation)
        a.sharing.answerClaim(claimed, true)
        assertEquals("active", a.sharing.status.value.myMentor!!.status)
        assertEquals("Ana", b.tie().otherName)
        // The code has been used, so a second claim finds nothing.
        assertEquals(ClaimResult.NotFound, b.sharing.claim(invite.code))

        val offer = b.sharing.createOffer()
        server.advanceClock(Duration.ofDays(8))
        assertEquals(ClaimResult.Expired, a.sharing.claimOffer(offer.code))
        b.sharing.cancelInvite(b.sharing.status.value.waitingOffers.single())
        assertTrue(b.sharing.status.value.waitingOffers.isEmpty())
    }

    @Test
    @Order(3)
    fun `a shared item reaches the mentor signed`() = runBlocking {
        // addToThree = false adds the task without putting it into the three.
        taskId = app.plan.addTask("Call the bank", addToThree = false)
        assertEquals(ShareOutcome.SHARED, a.sharing.share(ShareType.TASK, taskId, SharePermission.COMMENT))
        // The share reads as SYNCED as soon as share returns.
        assertEquals(SyncState.SYNCED, a.sharing.shareOf(ShareType.TASK, taskId)!!.state())
        val item = b.received().single()
        assertEquals("Call the bank", item.content.title)
        assertTrue(item.signed)
    }

    @Test
    @Order(4)
    fun `an edit is re-shared as version 2`() = runBlocking {
        // The title changes through the plan, and sync() pushes it, so the remote version goes to
        // 2 and B sees the new title.
        app.plan.updateTask(app.db.tasks().get(taskId)!!.copy(title = "Call the bank today"))
        a.sharing.sync()
        assertEquals(2, a.sharing.shareOf(ShareType.TASK, taskId)!!.remoteVersion)
        assertEquals("Call the bank today", b.received().single().content.title)
    }

    @Test
    @Order(5)
    fun `the mentor's comment reaches the mentee`() = runBlocking {
        val item = b.received().single()
        // B comments with the item's remoteId and key; A then reads the comment as someone else's.
        b.sharing.addComment(item.remoteId, item.key, "Good plan")
        val comment = a.sharing.commentsOn(a.sharing.shareOf(ShareType.TASK, taskId)!!).single()
        assertEquals("Good plan", comment.text)
        assertFalse(comment.mine)
    }

    @Test
    @Order(6)
    fun `a shared file opens for the mentor with a matching hash, a weight shows as on my mind, and unsharing takes them back`() = runBlocking {
        // Seeded Random(3) gives the same bytes each run, and PART_BYTES + 1000 makes the file
        // longer than one part.
        val bytes = Random(3).nextBytes(SharedFiles.PART_BYTES + 1000)
        val source = File(DesktopPaths.root, "Budget.pdf").apply { writeBytes(bytes) }
        // getOrThrow fails the test if the import into the "Money" folder fails.
        val fileId = app.toolbox.import(PickedDocument(source), "Money").getOrThrow()
        assertEquals(ShareOutcome.SHARED, a.sharing.share(ShareType.FILE, fileId, SharePermission.VIEW))
        val item = b.received().single { it.content.type == ShareType.FILE }
        assertArrayEquals(bytes, b.sharing.openSharedFile(item))

        // unshare returns true, the local share is gone, and B no longer receives a FILE item.
        assertTrue(a.sharing.unshare(a.sharing.shareOf(ShareType.FILE, fileId)!!))
        assertNull(a.sharing.shareOf(ShareType.FILE, fileId))
        assertTrue(b.received().none { it.content.type == ShareType.FILE })

        // A weight, as its sheet's share button shares it.
        val weightId = app.plan.addWeight("Moving house", 3)
        // A weight is shared as a NOTE.
        assertEquals(ShareOutcome.SHARED, a.sharing.share(ShareType.NOTE, weightId, SharePermission.COMMENT))
        val note = b.received().single { it.content.type == ShareType.NOTE }.content
        // Compares the note's type label and title, then its lines, as one list.
        assertEquals(listOf("On my mind", "Moving house", "Heavy", "Set down"), listOf(note.type.label, note.title) + note.lines)
        // Unsharing leaves the task as A's only share, which the later jobs count on.
        assertTrue(a.sharing.unshare(a.sharing.shareOf(ShareType.NOTE, weightId)!!))
    }

    @Test
    @Order(7)
    fun `a request and a suggestion reach the inbox and are marked done`() = runBlocking {
        // The mentee's request lands in the mentor's inbox, and marking it "done" empties that
        // inbox.
        a.sharing.sendRequest(a.tie(), "Can we talk about money?")
        val request = b.sharing.inbox().single()
        assertEquals("Can we talk about money?", request.request!!.text)
        b.sharing.markNote(request, "done")
        assertTrue(b.sharing.inbox().isEmpty())

        // The mentor's suggestion uses the first LifeArea's name as its area.
        b.sharing.suggestGoal(b.tie(), GoalSuggestion("Save a little each week", "A cushion", LifeArea.entries.first().name))
        val suggestion = a.sharing.inbox().single()
        assertEquals("Save a little each week", suggestion.suggestion!!.title)
        a.sharing.markNote(suggestion, "done")
        assertTrue(a.sharing.inbox().isEmpty())
    }

    @Test
    @Order(8)
    fun `a chat message is delivered and read`() = runBlocking {
        a.sharing.sendMessage(a.tie(), "hi")
        val got = b.sharing.conversation(b.tie()).messages.single()
        assertEquals("hi", got.text)
        assertFalse(got.mine)
        // A reads its own message only after B has loaded the conversation, and then expects a
        // readAt on it.
        val sent = a.sharing.conversation(a.tie()).messages.single()
        assertTrue(sent.mine)
        assertNotNull(sent.readAt)
    }

    @Test
    @Order(9)
    fun `the keep-days setting is saved and bounds the conversation`() = runBlocking {
        // A's keep-days value of 30 is read back on A's side and through B's view of the tie.
        a.sharing.setKeepDays(30)
        assertEquals(30, a.sharing.keepDays())
        assertEquals(30, b.sharing.conversationKeepDays(b.tie()))
    }

    @Test
    @Order(10)
    fun `realtime names the table after the other party writes`() = runBlocking {
        // An IO scope runs the collector off the runBlocking thread; it is cancelled in the
        // finally block.
        val scope = CoroutineScope(Dispatchers.IO)
        val live = RealtimeClient(a.api, scope)
        try {
            // heard is created before live.start() and completes on the first "messages" event.
            val heard = scope.async { live.events.first { it == "messages" } }
            live.start()
            // The socket joins in the background, so B writes until A hears of it.
            withTimeout(20_000) {
                // B sends a message every 500 ms until heard completes; withTimeout fails the job
                // after 20 s.
                while (!heard.isCompleted) {
                    b.sharing.sendMessage(b.tie(), "are you there?")
                    delay(500)
                }
            }
            assertEquals("messages", heard.await())
        } finally {
            // Stops the client and cancels the scope even when the job fails, which also cancels a
            // pending heard.
            live.stop()
            scope.cancel()
        }
    }

    @Test
    @Order(11)
    fun `a changed key is refused until confirmed`() = runBlocking {
        // B starts over on a new computer: new keys under the same account.
        b = computer(B_MAIL, "b2")
        // New keys under the same account put the tie into A's keyChanged set.
        b.signIn("Ben")
        val tie = a.tie()
        assertTrue(tie.id in a.sharing.status.value.keyChanged)
        val id = app.plan.addTask("Sleep by eleven", addToThree = false)
        // Sharing to that tie throws IllegalStateException until confirmKey is called.
        refused<IllegalStateException> { a.sharing.share(ShareType.TASK, id, SharePermission.VIEW) }

        a.sharing.confirmKey(tie)
        assertEquals(ShareOutcome.SHARED, a.sharing.share(ShareType.TASK, id, SharePermission.VIEW))
        // The earlier item is wrapped again for the new key, so B reads both.
        assertEquals(setOf("Call the bank today", "Sleep by eleven"), b.received().map { it.content.title }.toSet())
    }

    @Test
    @Order(12)
    fun `pausing hides the items and ending drops the shares`() = runBlocking {
        // Pausing empties what B receives, and making the tie active again brings back both tasks,
        // the edited one and this job's.
        a.sharing.setStatus(a.tie(), "paused")
        assertTrue(b.received().isEmpty())
        a.sharing.setStatus(a.tie(), "active")
        assertEquals(2, b.received().size)

        // Ending the tie empties A's shares flow and removes the tie from B's view.
        a.sharing.setStatus(a.tie(), "ended")
        assertTrue(a.sharing.shares.first().isEmpty())
        assertTrue(b.sharing.refresh().mentorships.isEmpty())
    }

    @Test
    @Order(13)
    fun `signing out ends this session only`() = runBlocking {
        // A second computer for A's address in folder "a2"; its database also goes into opened.
        val elsewhere = computer(A_MAIL, "a2")
        elsewhere.signIn("Ana")
        a.sharing.signOut()
        // Signing out deletes this session's sealed file.
        assertFalse(a.session.exists())
        assertFalse(a.sharing.status.value.signedIn)
        assertTrue(elsewhere.sharing.refresh().signedIn)
        // This computer's device row went with it.
        assertTrue(elsewhere.sharing.phones().single().thisPhone)
    }

    @Test
    @Order(14)
    fun `deleting the account removes it from the server`() = runBlocking {
        // The user id before deletion; signing in again with the same address must give a
        // different one.
        val before = b.api.session()!!.userId
        b.sharing.deleteAccount()
        assertFalse(b.sharing.status.value.signedIn)
        assertFalse(b.session.exists())
        // The same address now makes a new account.
        b.signIn("Ben")
        assertNotEquals(before, b.api.session()!!.userId)
    }

    private companion object {
        const val A_MAIL = "ana@example.com"
        const val B_MAIL = "ben@example.com"
    }
}
