/*
 * Checks the People helpers end to end against a wiped store: saving and editing contacts, picking
 * an app to hand a message to, and saving, sharing and planning a catch-up. Each test opens the
 * store with a new key through TestStore.use, calls the same top-level helpers the screens call,
 * and then reads back what reached the repositories. A fake PlatformUi records hand-offs and
 * copied text, so a test can tell whether a message went to an app or to the clipboard. A shared
 * AppActions collects toast texts in a list, which the catch-up test reads at the end.
 */
package com.beltenix.pads.people

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.beltenix.pads.TestStore
import com.beltenix.pads.data.db.CatchUpEntity
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.domain.CatchUp
import com.beltenix.pads.domain.ContactApp
import com.beltenix.pads.domain.SupportLinks
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.PlatformUi
import com.beltenix.pads.ui.people.addStepsToPlan
import com.beltenix.pads.ui.people.handOffOrCopy
import com.beltenix.pads.ui.people.helpApps
import com.beltenix.pads.ui.people.saveCatchUp
import com.beltenix.pads.ui.people.saveCatchUpDraft
import com.beltenix.pads.ui.people.saveContact
import com.beltenix.pads.ui.people.selectDefaultCatchUpContact
import com.beltenix.pads.ui.people.shareCatchUp
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The People jobs (J12–J14), through the helpers the People screens call and the repositories. */
class PeopleTest {
    /**
     * Runs before every test, so rows and files from one test never reach the next.
     */
    @BeforeEach
    fun fresh() = TestStore.wipe()

    /**
     * Collects every toast passed to the fifth AppActions callback, in call order; JUnit makes a
     * new instance for each test, so the list starts empty each time.
     */
    private val toasts = mutableListOf<String>()
    /**
     * Only the last callback does anything; the other four ignore what they are given.
     */
    private val actions = AppActions({}, {}, { _, _ -> }, {}, { toasts += it })

    /** Records hand-offs and copies; [opens] says whether an app starts. */
    private class FakePlatform(val opens: Boolean) : PlatformUi {
        // Each hand-off is kept as contact name, app and message, in the order the calls came.
        val handOffs = mutableListOf<Triple<String, ContactApp, String>>()
        val copied = mutableListOf<String>()
        override fun copyText(label: String, text: String) { copied += text }
        // Sharing and opening a link always report failure, because these tests go only through
        // hand-off and copy.
        override fun shareText(text: String) = false
        override fun openUrl(url: String) = false
        override fun handOff(contact: ContactEntity, app: ContactApp, message: String): Boolean {
            handOffs += Triple(contact.name, app, message)
            // The fixed answer from the constructor lets one test cover both the path where an app
            // starts and the copy fallback.
            return opens
        }
        override fun clearSharingNotification() {}
        override val deviceWord = "computer"
    }

    @Test
    fun contactIsSavedAndEditedAndABadNumberRefused() {
        // The block gets the open container, whose repositories the helpers write to.
        TestStore.use(TestStore.newKey()) { c ->
            assertNull(saveContact(c, ContactEntity(name = "Sam", whatsapp = "+44 7700 900123", preferred = ContactApp.WHATSAPP.name)))
            assertNull(saveContact(c, ContactEntity(name = "Ana", preferred = ContactApp.PHONE.name)))
            val sam = c.people.contacts.first().first()
            // Positions follow save order, starting from 0 for the first contact saved.
            assertEquals(listOf("Sam" to 0, "Ana" to 1), c.people.contacts.first().map { it.name to it.position })
            assertEquals(ContactApp.WHATSAPP, ContactApp.from(sam.preferred))

            // Saving a copy that keeps the stored id updates that row in place, so the contact
            // keeps position 0.
            assertNull(saveContact(c, sam.copy(availability = "Evenings", signal = "https://signal.me/#p/+447700900124")))
            assertEquals("Evenings", c.people.get(sam.id)!!.availability)
            assertEquals(0, c.people.get(sam.id)!!.position)

            // saveContact returns null on success and a message on refusal; this phone number is
            // refused, and so is a five-digit WhatsApp number for a new contact.
            assertNotNull(saveContact(c, sam.copy(phone = "07700 900123")))
            assertNotNull(saveContact(c, ContactEntity(name = "Kim", whatsapp = "12345", preferred = ContactApp.WHATSAPP.name)))
            // The refused edit left the stored phone empty, and the refused new contact was never
            // added, so only two names remain.
            assertEquals("", c.people.get(sam.id)!!.phone)
            assertEquals(listOf("Sam", "Ana"), c.people.contacts.first().map { it.name })
        }
    }

    @Test
    fun handOffUsesThePreferredAppAndTheChosenMessage() {
        TestStore.use(TestStore.newKey()) { c ->
            saveContact(c, ContactEntity(name = "Sam", whatsapp = "+447700900123", signal = "+447700900124", preferred = ContactApp.SIGNAL.name))
            val sam = c.people.contacts.first().single()
            // helpApps puts the preferred app first, then WhatsApp, then phone; phone is listed
            // even though this contact has no phone number saved.
            val apps = helpApps(sam)
            assertEquals(listOf(ContactApp.SIGNAL, ContactApp.WHATSAPP, ContactApp.PHONE), apps)
            val message = SupportLinks.MESSAGES[1]

            val opens = FakePlatform(opens = true)
            // When the platform starts the app, handOffOrCopy returns true, the chosen message is
            // passed to the app unchanged and nothing is copied.
            assertTrue(handOffOrCopy(opens, sam, apps.first(), message))
            assertEquals(listOf(Triple("Sam", ContactApp.SIGNAL, "I need to talk.")), opens.handOffs)
            assertTrue(opens.copied.isEmpty())

            // Nothing opened: the message is left copied to paste.
            val missing = FakePlatform(opens = false)
            assertFalse(handOffOrCopy(missing, sam, apps.first(), message))
            assertEquals(listOf(message), missing.copied)
        }
    }

    @Test
    fun catchUpIsSavedSharedAndItsStepsAddedToThePlan() {
        TestStore.use(TestStore.newKey()) { c ->
            saveContact(c, ContactEntity(name = "Sam", preferred = ContactApp.WHATSAPP.name))
            saveContact(c, ContactEntity(name = "Ana", role = "Mentor", whatsapp = "+447700900123", preferred = ContactApp.WHATSAPP.name))
            // A new catch-up is for the first mentor.
            val contacts = mutableStateOf(c.people.contacts.first())
            // Starts at -1, which matches no saved contact; the helper writes the id of the chosen
            // contact here.
            val contactKey = mutableLongStateOf(-1L)
            selectDefaultCatchUpContact(mutableStateOf(false), contacts, contactKey)
            val ana = contacts.value.single { it.id == contactKey.longValue }
            assertEquals("Ana", ana.name)

            // The blank middle step stays in the draft; it is filtered out only when the steps are
            // added to the plan further down.
            val draft = CatchUp.Draft(goingWell = "Walked most days", tryNext = listOf("Walk daily", "", "Call Gran"))
            val existing = mutableStateOf<CatchUpEntity?>(null)
            val savedId = mutableLongStateOf(0L)
            val choosingApp = mutableStateOf(false)
            // Starts true so the test can see saveCatchUp set it back to false.
            val busy = mutableStateOf(true)
            // Saving stores a row for this contact, fills existing and savedId, and sets
            // choosingApp so the app picker shows next; nothing is shared yet, so sharedAt stays
            // null.
            saveCatchUp(ana, actions, c, ana.id, draft, existing, savedId, choosingApp, busy)
            assertTrue(choosingApp.value)
            assertFalse(busy.value)
            assertEquals("Ana", existing.value!!.contactName)
            assertNull(existing.value!!.sharedAt)

            val platform = FakePlatform(opens = true)
            shareCatchUp(platform, c, actions, ana, ContactApp.WHATSAPP, draft, existing)
            // The text handed to WhatsApp is the draft as CatchUp.format lays it out.
            assertEquals(CatchUp.format(draft, ""), platform.handOffs.single().third)
            // Sharing stamps sharedAt both on the stored row and on the row held in existing.
            assertNotNull(c.catchUps.get(savedId.longValue)!!.sharedAt)
            assertNotNull(existing.value!!.sharedAt)

            // Saving again updates the same catch-up.
            saveCatchUpDraft(actions, ana, c, ana.id, draft.copy(onMyMind = "Work"), existing, savedId, busy)
            // There is still only one catch-up row, now holding the new onMyMind value, because
            // existing and savedId point the second save at the row already stored.
            assertEquals(listOf("Work"), c.catchUps.all.first().map { it.onMyMind })

            // The two non-blank steps give a toast with the count 2, and both land in the plan as
            // INBOX tasks.
            addStepsToPlan(draft.tryNext.filter { it.isNotBlank() }, actions, c)
            assertEquals("Added 2 tasks to My Plan", toasts.last())
            val tasks = c.plan.tasks.first().filter { it.title in draft.tryNext }
            assertEquals(setOf("Walk daily", "Call Gran"), tasks.map { it.title }.toSet())
            assertTrue(tasks.all { it.state == "INBOX" })
        }
    }
}
