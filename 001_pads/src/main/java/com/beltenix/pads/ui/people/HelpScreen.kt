/*
 * Walks the user through a step machine to message someone: pick or write a message, choose a
 * contact, choose an app, preview, then hand off. The step, message, contact and app choice are
 * remembered per pending support request, so a new request restarts the flow and can prefill the
 * message and the contact. helpApps decides which apps a contact can be reached through.
 * handOffOrCopy either opens one or copies the text, and that result selects the OPENED or
 * NOT_INSTALLED end step.
 */
package com.beltenix.pads.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.domain.ContactApp
import com.beltenix.pads.domain.SupportLinks
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.LocalPlatformUi
import com.beltenix.pads.ui.LocalSupportRequest
import com.beltenix.pads.ui.PlatformUi
import com.beltenix.pads.ui.Routes
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/**
 * Talk to someone: a message (suggested or written), the person, the app, a preview, then the
 * hand-off. A contact or message given with the pending [LocalSupportRequest] skips its step.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HelpScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val platform = LocalPlatformUi.current
    val request = LocalSupportRequest.current.value
    val contacts = remember { container.people.contacts }.collectAsState(emptyList())
    // An index outside MESSAGES gives null and then an empty message, so the flow starts at the
    // message step.
    val message = remember(request) { mutableStateOf(request?.messageIndex?.let { SupportLinks.MESSAGES.getOrNull(it) }.orEmpty()) }
    val contactId = remember(request) { mutableStateOf(request?.contactId) }
    val app = remember(request) { mutableStateOf<ContactApp?>(null) }
    // Recomputed on every composition. Once a contact is known, finishing the message goes
    // straight to the app step.
    val afterMessage = if (contactId.value == null) Step.CONTACT else Step.APP
    // A request carrying both a valid message index and a contact opens directly on the app step.
    val step = remember(request) { mutableStateOf(if (message.value.isEmpty()) Step.MESSAGE else afterMessage) }
    // Null while the list is still empty on first composition, or when the id is not in it. In
    // that case the app and preview steps draw nothing.
    val contact = contacts.value.firstOrNull { it.id == contactId.value }
    val apps = contact?.let(::helpApps).orEmpty()
    // A picked app is kept only while this contact still has it. Otherwise the preferred reachable
    // app is used, or null when there is none.
    val chosen = app.value?.takeIf { it in apps } ?: apps.firstOrNull()
    val body = MaterialTheme.typography.bodyMedium

    ScreenFrame("Talk to someone", actions.back) {
        item {
            PadsCard {
                when (step.value) {
                    Step.MESSAGE -> {
                        Text("What would you like to say?", style = MaterialTheme.typography.titleMedium, color = c.ink)
                        SupportLinks.MESSAGES.forEach { m ->
                            ChoiceRow(m, { message.value = m; step.value = afterMessage })
                        }
                        // Clears any suggested message so that Next stays disabled until something
                        // is typed.
                        ChoiceRow("Write my own", { message.value = ""; step.value = Step.WRITE })
                    }
                    Step.WRITE -> {
                        PadsField(message, "Your message")
                        PrimaryButton("Next", { step.value = afterMessage }, enabled = message.value.isNotBlank())
                    }
                    Step.CONTACT -> {
                        Text("Who would you like to reach?", style = MaterialTheme.typography.titleMedium, color = c.ink)
                        if (contacts.value.isEmpty()) {
                            Text("No one is saved yet.", style = body, color = c.inkMuted)
                            // Opens the contact editor for a new contact, id 0.
                            PrimaryButton("Add someone", { actions.navigate(Routes.contact(0)) })
                        }
                        // Choosing a person resets the app choice, so their preferred app is
                        // selected first.
                        contacts.value.forEach { p ->
                            ChoiceRow(p.name, { contactId.value = p.id; app.value = null; step.value = Step.APP }, supporting = p.role)
                        }
                    }
                    Step.APP -> if (contact != null) {
                        Text("How would you like to reach ${contact.name}?", style = MaterialTheme.typography.titleMedium, color = c.ink)
                        // Null means helpApps found no number for this person.
                        if (chosen == null) {
                            Text("There's no number saved for ${contact.name} yet.", style = body, color = c.inkMuted)
                            SecondaryButton("Add a number", { actions.navigate(Routes.contact(contact.id)) })
                        } else {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                                apps.forEach { a -> PadsChip(a.label, a == chosen, { app.value = a }) }
                            }
                            PrimaryButton("Next", { step.value = Step.PREVIEW })
                        }
                    }
                    Step.PREVIEW -> if (contact != null && chosen != null) {
                        Text("To ${contact.name}, through ${chosen.label}", style = MaterialTheme.typography.titleMedium, color = c.ink)
                        Text(message.value, style = MaterialTheme.typography.bodyLarge, color = c.ink)
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                            PrimaryButton("Open ${chosen.label}", {
                                // The end step depends on whether an app actually opened.
                                step.value = if (handOffOrCopy(platform, contact, chosen, message.value)) Step.OPENED else Step.NOT_INSTALLED
                            })
                            QuietButton("Copy", {
                                // Copying works from the preview without leaving the step.
                                platform.copyText("PADS message", message.value)
                                actions.toast("Copied")
                            })
                        }
                    }
                    Step.OPENED -> {
                        // chosen can be null here if the contact left the list, hence the generic
                        // wording.
                        Text("${chosen?.label ?: "The app"} is open with your message. Send it when you're ready.", style = body, color = c.ink)
                        PrimaryButton("Done", actions.back)
                    }
                    Step.NOT_INSTALLED -> {
                        Text(
                            "${chosen?.label ?: "The app"} didn't open on this ${platform.deviceWord}. Your message is copied: " +
                                "paste it into any way you have of reaching ${contact?.name ?: "them"}.",
                            style = body, color = c.ink,
                        )
                        PrimaryButton("Done", actions.back)
                    }
                }
            }
        }
    }
}

/** The apps [contact] has a number for, their preferred one first. */
internal fun helpApps(contact: ContactEntity): List<ContactApp> {
    // The stored preference is parsed once and used only for ordering.
    val preferred = ContactApp.from(contact.preferred)
    // Apps keep their entry order, except that the preferred app sorts first, because false sorts
    // before true and sortedBy is stable. If the preferred app has no number it is filtered out,
    // and the others keep their entry order.
    return ContactApp.entries.filter {
        when (it) {
            ContactApp.WHATSAPP -> contact.whatsapp.isNotBlank()
            ContactApp.SIGNAL -> contact.signal.isNotBlank()
            // A call falls back to the WhatsApp number, as PlatformUi.handOff does.
            ContactApp.PHONE -> contact.phone.isNotBlank() || contact.whatsapp.isNotBlank()
        }
    }.sortedBy { it != preferred }
}

/**
 * Hands [message] to [contact] through [app]. When no app opened, the message is copied so it can
 * be pasted elsewhere. Returns whether an app opened.
 */
internal fun handOffOrCopy(platform: PlatformUi, contact: ContactEntity, app: ContactApp, message: String): Boolean {
    // When the hand-off succeeds, nothing is copied.
    if (platform.handOff(contact, app, message)) return true
    // The copy uses the same clip label as the preview's Copy button.
    platform.copyText("PADS message", message)
    return false
}
