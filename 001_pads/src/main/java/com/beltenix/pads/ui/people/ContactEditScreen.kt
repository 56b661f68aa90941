/*
 * Edits one contact through a form held in screen state. The form is filled once from the stored
 * contact when id is not 0, and its name and phone can also be filled from the system contact
 * picker. Save copies the trimmed fields onto the loaded entity, or onto a blank one. saveContact
 * then checks every number before storing. A refusal message stays on screen; success shows a
 * toast and goes back. A new contact is placed after the highest existing position.
 */
package com.beltenix.pads.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.domain.CONTACT_ROLES
import com.beltenix.pads.domain.ContactApp
import com.beltenix.pads.domain.SupportLinks
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.components.TalkButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Adds someone (id 0) or edits them: name, role, numbers, preferred app, when they're free. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ContactEditScreen(id: Long, actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    val existing = remember { mutableStateOf<ContactEntity?>(null) }
    val name = remember { mutableStateOf("") }
    // A new contact defaults to the first role and to WhatsApp as the preferred app.
    val role = remember { mutableStateOf(CONTACT_ROLES.first()) }
    val whatsapp = remember { mutableStateOf("") }
    val signal = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val preferred = remember { mutableStateOf(ContactApp.WHATSAPP) }
    val availability = remember { mutableStateOf("") }
    val knowsListed = remember { mutableStateOf(false) }
    // Holds the refusal message from the last save attempt. Null means there is nothing to show.
    val problem = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(id) {
        // For id 0, or an id with no stored contact, the defaults stay and existing stays null.
        // That hides Delete and gives the talk button a null id.
        val e = (if (id == 0L) null else container.people.get(id)) ?: return@LaunchedEffect
        existing.value = e
        name.value = e.name; role.value = e.role; whatsapp.value = e.whatsapp; signal.value = e.signal
        // The stored string is mapped back through ContactApp.from. Save writes the enum name, so
        // the two round-trip.
        phone.value = e.phone; preferred.value = ContactApp.from(e.preferred)
        availability.value = e.availability; knowsListed.value = e.knowsListed
    }
    // A picked contact overwrites the name and phone fields. A failed read shows a toast instead.
    val picker = rememberContactPicker({ n, p -> name.value = n; phone.value = p }, { actions.toast("Couldn't read that contact") })
    ScreenFrame(if (id == 0L) "Add someone" else "Edit contact", actions.back, { TalkButton { actions.talk(existing.value?.id, null) } }) {
        item {
            PadsCard {
                // The picker button is drawn only when a picker is available.
                if (picker != null) SecondaryButton("Choose from contacts", picker)
                PadsField(name, "Name", singleLine = true)
                Text("Who they are to you", style = MaterialTheme.typography.labelLarge, color = c.inkMuted)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    CONTACT_ROLES.forEach { r -> PadsChip(r, role.value == r, { role.value = r }) }
                }
            }
        }
        item {
            PadsCard {
                Text("How to reach them", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text("Numbers start with + and the country code, like +44 7700 900123.", style = MaterialTheme.typography.bodySmall, color = c.inkMuted)
                PadsField(whatsapp, "WhatsApp number", singleLine = true)
                PadsField(signal, "Signal number or link", singleLine = true)
                PadsField(phone, "Phone number", singleLine = true)
                Text("Best way to reach them", style = MaterialTheme.typography.labelLarge, color = c.inkMuted)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    ContactApp.entries.forEach { a -> PadsChip(a.label, preferred.value == a, { preferred.value = a }) }
                }
                PadsField(availability, "When they're usually free", singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("They know they're one of my people", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = c.ink)
                    Switch(knowsListed.value, { knowsListed.value = it })
                }
            }
        }
        // The refusal is drawn in the danger colour above the buttons until the next save attempt.
        problem.value?.let { item { Text(it, style = MaterialTheme.typography.bodyMedium, color = c.danger) } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                PrimaryButton("Save", {
                    scope.launch {
                        // Starting from the loaded entity keeps any stored fields the form does
                        // not show. Names are trimmed, but Save is enabled only for a non-blank
                        // name, so a trimmed name is never empty.
                        val e = (existing.value ?: ContactEntity(name = "", preferred = "")).copy(
                            name = name.value.trim(), role = role.value, whatsapp = whatsapp.value.trim(),
                            signal = signal.value.trim(), phone = phone.value.trim(), preferred = preferred.value.name,
                            availability = availability.value.trim(), knowsListed = knowsListed.value,
                        )
                        // A successful save resets the message to null, which also clears any
                        // earlier refusal.
                        problem.value = saveContact(container, e)
                        if (problem.value == null) {
                            actions.toast("Saved privately")
                            actions.back()
                        }
                    }
                }, enabled = name.value.isNotBlank())
                existing.value?.let { e ->
                    QuietButton("Delete", {
                        scope.launch {
                            // Deletes, then leaves the screen.
                            container.people.delete(e)
                            actions.back()
                        }
                    })
                }
            }
        }
    }
}

/**
 * Saves [contact] unless a number can't be reached: each must be blank or a full international
 * number (a Signal link also does). Returns why it was refused, or null once saved. A new contact
 * goes to the end of the list.
 */
internal suspend fun saveContact(container: AppContainer, contact: ContactEntity): String? {
    // Checks run in order and the first failure wins. A bad WhatsApp number together with a bad
    // phone number reports "WhatsApp". A Signal value passes whenever signalUrl accepts it, link
    // or number.
    val refused = when {
        contact.whatsapp.isNotBlank() && !SupportLinks.isValidE164(contact.whatsapp) -> "WhatsApp"
        contact.signal.isNotBlank() && SupportLinks.signalUrl(contact.signal) == null -> "Signal"
        contact.phone.isNotBlank() && !SupportLinks.isValidE164(contact.phone) -> "phone"
        else -> null
    }
    if (refused != null) return "Check the $refused number: it needs + and the country code."
    // Takes one snapshot of the contact list. Positions 0, 1 and 4 give 5, and an empty list gives
    // -1 + 1 = 0. The value is computed on every save but used only for a new contact.
    val end = (container.people.contacts.first().maxOfOrNull { it.position } ?: -1) + 1
    // An existing contact keeps its stored position.
    container.people.save(if (contact.id == 0L) contact.copy(position = end) else contact)
    return null
}
