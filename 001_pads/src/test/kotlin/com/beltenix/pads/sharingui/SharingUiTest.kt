/*
 * Starts one StandInServer and two child JVMs, then drives them one command line at a time. ask
 * writes to a child's standard input and reads its standard output up to the next line that starts
 * with ANSWER, skipping any other output. Each child (main and serve in the companion) opens a
 * container with a fresh key. It maps each command to one screen helper given new mutable states
 * and prints what those states or the collected toasts hold. Children's error output is discarded,
 * so a fault shows only as a "failed: …" answer or as ask's "stopped" error.
 */
package com.beltenix.pads.sharingui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.beltenix.pads.TestStore
import com.beltenix.pads.data.sharing.Phone
import com.beltenix.pads.data.sharing.SharePermission
import com.beltenix.pads.data.sharing.ShareType
import com.beltenix.pads.data.sharing.SharedComment
import com.beltenix.pads.data.sharing.SharingRepository
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.stubs.StandInServer
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.settings.signOutOfSharing
import com.beltenix.pads.ui.sharing.CreateInviteAction
import com.beltenix.pads.ui.sharing.MentorAcceptClaim
import com.beltenix.pads.ui.sharing.addShareComment
import com.beltenix.pads.ui.sharing.applyKeepDays
import com.beltenix.pads.ui.sharing.markSeenAction
import com.beltenix.pads.ui.sharing.sendChat
import com.beltenix.pads.ui.sharing.sendMentorRequest
import com.beltenix.pads.ui.sharing.sendSignInCode
import com.beltenix.pads.ui.sharing.shareItem
import com.beltenix.pads.ui.sharing.shareSheetSave
import com.beltenix.pads.ui.sharing.submitClaim
import com.beltenix.pads.ui.sharing.verifySignIn
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/**
 * The sharing screens' jobs between two people on the stand-in backend, through the ui.sharing
 * helpers those screens call. A, the mentee, and B, the mentor, each run a PADS of their own: a
 * child JVM over its own data folder, with the stand-in's address in its environment, where
 * AppContainer reads it (one process resolves one data folder). The test sends each a line at a
 * time; the child makes the call that line names as its screen makes it, and answers with what
 * the screen would show. The jobs run in order, each on what the last one left.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class SharingUiTest {
    /**
     * Started before both children, whose environments carry its url and key.
     */
    private lateinit var server: StandInServer
    private lateinit var a: Person
    private lateinit var b: Person

    /** One person's PADS: a child JVM over the folder [name] in this test's data folder. */
    private inner class Person(val name: String, private val email: String) {
        /**
         * The process starts when the Person is constructed and gets the email as args[0]; its
         * error output is thrown away.
         */
        private val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"),
            SharingUiTest::class.java.name, email,
        ).redirectError(ProcessBuilder.Redirect.DISCARD).apply {
            // Each child gets a folder of its own under the test's data folder, which standIn()
            // has just wiped.
            environment()["PADS_DATA_DIR"] = File(DesktopPaths.root, name).path
            environment()["PADS_SHARING_URL"] = server.url
            environment()["PADS_SHARING_KEY"] = server.key
        }.start()
        private val input = process.outputStream.bufferedWriter()
        private val output = process.inputStream.bufferedReader()

        /** Runs one line in the child; its answer. */
        fun ask(line: String): String {
            // Without the flush the line stays in the buffer, the child never reads it, and ask
            // waits for ever.
            input.write(line + "\n")
            input.flush()
            // Skips every line without the ANSWER prefix; null means the child closed its output,
            // and the test fails.
            while (true) {
                val got = output.readLine() ?: error("$name's PADS stopped")
                if (got.startsWith(ANSWER)) return got.removePrefix(ANSWER)
            }
        }

        /** The sign-in screen's two steps, with the code the stand-in "mailed". */
        fun signIn(shown: String) {
            assertEquals("sent", ask("send"))
            // The child takes the code as the text before the first space and the shown name as
            // everything after it.
            assertEquals("Secure sharing is on", ask("verify ${server.lastCode(email)} $shown"))
        }

        fun stop() {
            // runCatching because the child may already be gone; after 20 s destroy ends one that
            // is still running.
            runCatching { ask("quit") }
            process.waitFor(20, TimeUnit.SECONDS)
            process.destroy()
        }
    }

    @BeforeAll
    fun start() {
        // Wipes the data folder before the children create their own folders in it.
        server = TestStore.standIn()
        a = Person("a", A_MAIL)
        b = Person("b", B_MAIL)
        // Both sign in before any job, so every job starts signed in.
        a.signIn("Ana")
        b.signIn("Ben")
    }

    @AfterAll
    fun stop() {
        // Both children stop before the server they talk to.
        a.stop()
        b.stop()
        server.stop()
    }

    @Test
    @Order(1)
    fun `an invite is created, claimed by the mentor and accepted`() {
        // The child answers with the invite code, which B claims as is.
        val code = a.ask("invite")
        assertEquals("Done. Ana will confirm it's you.", b.ask("claim $code"))
        assertEquals("active", a.ask("accept"))
    }

    @Test
    @Order(2)
    fun `an item shared through the share sheet reaches the mentor, and its save changes what they may do`() {
        // The task is added and shared with COMMENT permission; the toast names the mentor.
        assertEquals("Shared with Ben", a.ask("share Call the bank"))
        assertEquals("Call the bank signed comment", b.ask("received"))
        // Saving the share sheet with VIEW changes the permission that B's "received" answer
        // reports.
        assertEquals("Saved", a.ask("save"))
        assertEquals("Call the bank signed view", b.ask("received"))
    }

    @Test
    @Order(3)
    fun `a reply on the share sheet reaches the mentor`() {
        // The answer lists the comment texts that addShareComment left in its state.
        assertEquals("Thanks, that helps", a.ask("reply Thanks, that helps"))
        assertEquals("Thanks, that helps (theirs)", b.ask("comments"))
    }

    @Test
    @Order(4)
    fun `a request reaches the mentor and is marked seen`() {
        assertEquals("sent", a.ask("request Can we talk on Friday?"))
        // Zero listed and zero open: marking the note seen drops it from the shown list and from
        // the inbox.
        assertEquals("Can we talk on Friday? / listed 0 / open 0", b.ask("seen"))
    }

    @Test
    @Order(5)
    fun `a chat message is delivered and read`() {
        assertEquals("sent", a.ask("chat hi"))
        assertEquals("hi (theirs)", b.ask("messages"))
        // A's own message reads as read once B has loaded the conversation.
        assertEquals("hi (mine, read)", a.ask("messages"))
    }

    @Test
    @Order(6)
    fun `keep days are saved and bound the conversation`() {
        // The answer holds the toast, the value left in the keep state and the stored keep days.
        assertEquals("Older than 30 days is deleted / 30 / 30", a.ask("keep 30"))
        assertEquals("30", b.ask("kept"))
    }

    @Test
    @Order(7)
    fun `after signing out and in again, the other side's message arrives live`() {
        assertEquals("Signed out. Your shared items stay shared until you stop them.", b.ask("signout"))
        // A message while B is signed out ends B's realtime connection for good.
        assertEquals("sent", a.ask("chat still there?"))
        // Waits before signing back in, so the earlier message lands while B is signed out.
        Thread.sleep(3000)
        b.signIn("Ben")
        assertEquals("listening", b.ask("listen"))
        // The socket joins in the background, so A writes until B hears of it; each write is
        // given longer than the 1.2 s a burst of changes settles in.
        val until = System.currentTimeMillis() + 30_000
        // Each round asks whether B has heard before A sends again, then waits 2.5 s; it stops at
        // "yes" or after 30 s, and the next line fails if B still hasn't heard.
        while (b.ask("heard") != "yes" && System.currentTimeMillis() < until) {
            assertEquals("sent", a.ask("chat are you there?"))
            Thread.sleep(2500)
        }
        assertEquals("yes", b.ask("heard"))
    }

    companion object {
        private const val A_MAIL = "ana@example.com"
        private const val B_MAIL = "ben@example.com"
        private const val ANSWER = "=> "

        /**
         * The child: one person's unlocked PADS over the data folder it was given. Each line names
         * a call the sharing screens make; its answer is one line.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            // args[0] is the email the parent passed.
            runBlocking { serve(args[0]) }
            // The sharing sync and live updates it started run on; they end with the process.
            exitProcess(0)
        }

        private suspend fun serve(email: String) {
            // A fresh key in each child, over the folder named in PADS_DATA_DIR.
            val app = TestStore.open(TestStore.newKey())
            val toasts = mutableListOf<String>()
            // Only the last callback does anything: it collects toasts so that answers can print
            // them.
            val actions = AppActions({}, {}, { _, _ -> }, {}, { toasts += it })
            // One busy state shared by every command.
            val busy = mutableStateOf(false)
            // single() throws unless there is exactly one, which turns into a "failed: …" answer.
            suspend fun tie() = app.sharing.refresh().mentorships.single()
            suspend fun item() = app.sharing.receivedFrom(tie()).items.single()
            suspend fun share() = app.sharing.shares.first().single()
            // Set by "listen" and read by "heard".
            var heard: Deferred<String>? = null
            while (true) {
                // End of input ends the loop just as "quit" does.
                val line = readlnOrNull() ?: break
                val command = line.substringBefore(' ')
                // The text after the first space, or "" when the line has no argument.
                val arg = line.substringAfter(' ', "")
                if (command == "quit") break
                // Cleared for each command, so an answer holds only that command's toasts.
                toasts.clear()
                // Any exception becomes a "failed: …" answer and the child keeps serving.
                val answer = runCatching {
                    when (command) {
                        "send" -> {
                            val sent = mutableStateOf(false)
                            val problem = mutableStateOf("")
                            sendSignInCode(app, mutableStateOf(email), sent, problem, busy)
                            if (sent.value) "sent" else problem.value
                        }
                        "verify" -> {
                            val problem = mutableStateOf("")
                            verifySignIn(
                                app, actions, mutableStateOf(email), mutableStateOf(arg.substringBefore(' ')),
                                mutableStateOf(arg.substringAfter(' ')), mutableStateOf(app.settings.current()),
                                mutableStateOf(emptyList<Phone>()), problem, busy,
                            )
                            // With no problem shown, the answer is the toasts sign-in raised.
                            problem.value.ifBlank { toasts.joinToString() }
                        }
                        "invite" -> {
                            val invite = mutableStateOf<SharingRepository.Invite?>(null)
                            // CreateInviteAction returns an action, which runs here; the invite it
                            // stores supplies the code.
                            CreateInviteAction(app, invite)()
                            invite.value!!.code
                        }
                        "claim" -> {
                            var done = ""
                            val problem = mutableStateOf<String?>(null)
                            submitClaim(false, app, { done = it }, mutableStateOf(arg), problem, busy)
                            // A problem wins over the text given to the done callback.
                            problem.value ?: done
                        }
                        "accept" -> {
                            // Accepts the one tie awaiting this side's confirmation and answers
                            // with that tie's status.
                            MentorAcceptClaim(app, app.sharing.refresh().mentorships.single { it.awaitingMyConfirmation })()
                            tie().status
                        }
                        "share" -> {
                            val id = app.plan.addTask(arg, addToThree = false)
                            // The mentor's name from the tie is what the toast shows.
                            shareItem(app, ShareType.TASK, id, actions.toast, tie().otherName, mutableStateOf(SharePermission.COMMENT))
                            toasts.joinToString()
                        }
                        "save" -> {
                            // The single share's item id, saved again with VIEW permission.
                            shareSheetSave(app, ShareType.TASK, share().itemId, actions.toast, mutableStateOf(SharePermission.VIEW))
                            toasts.joinToString()
                        }
                        "received" -> item().let { "${it.content.title} ${if (it.signed) "signed" else "unsigned"} ${it.permission.wire}" }
                        "reply" -> {
                            val comments = mutableStateOf(emptyList<SharedComment>())
                            addShareComment(app, share(), mutableStateOf(arg), comments)
                            comments.value.joinToString { it.text }
                        }
                        "comments" -> item().let { i ->
                            app.sharing.comments(i.remoteId, i.key).joinToString { "${it.text} (${if (it.mine) "mine" else "theirs"})" }
                        }
                        "request" -> {
                            var sent = false
                            // The onSent callback is the only thing that sets sent.
                            sendMentorRequest(app, tie(), { sent = true }, mutableStateOf(arg), busy, mutableStateOf(null))
                            if (sent) "sent" else "not sent"
                        }
                        "seen" -> {
                            val requests = mutableStateOf(app.sharing.inbox())
                            val note = requests.value.single()
                            // coroutineScope returns only when anything the action launches in it
                            // has finished, so the answer sees its result.
                            coroutineScope { markSeenAction(this, note, app, requests)() }
                            "${note.request?.text} / listed ${requests.value.size} / open ${app.sharing.inbox().size}"
                        }
                        "chat" -> {
                            val text = mutableStateOf(arg)
                            sendChat(app, tie(), text)
                            // An emptied text field counts as sent, and text left in it as kept.
                            if (text.value.isEmpty()) "sent" else "kept"
                        }
                        "messages" -> app.sharing.conversation(tie()).messages.joinToString {
                            "${it.text} (${if (it.mine) "mine" else "theirs"}${if (it.mine && it.readAt != null) ", read" else ""})"
                        }
                        "keep" -> {
                            val keep = mutableStateOf<Int?>(null)
                            applyKeepDays(app, arg.toInt(), actions, keep, mutableIntStateOf(0))
                            "${toasts.joinToString()} / ${keep.value} / ${app.sharing.keepDays()}"
                        }
                        "kept" -> "${app.sharing.conversationKeepDays(tie())}"
                        "signout" -> {
                            signOutOfSharing(app, actions)
                            toasts.joinToString()
                        }
                        "listen" -> {
                            // Waits on a separate scope for the first "messages" change, so
                            // "listen" answers at once.
                            heard = CoroutineScope(Dispatchers.IO).async { app.sharingChanged.first { it == "messages" } }
                            "listening"
                        }
                        "heard" -> if (heard?.isCompleted == true) "yes" else "no"
                        else -> "unknown: $command"
                    }
                }.getOrElse { "failed: $it" }
                // Prefix and flush let the parent's readLine see the answer at once.
                println(ANSWER + answer)
                System.out.flush()
            }
            // Reached on "quit" or at end of input.
            app.close()
        }
    }
}
