/*
 * Lists the person's contacts and catch-ups from two store flows, each collected into state, and
 * shows them as two cards followed by the mentor section inside ScreenFrame's list. Tapping a row
 * navigates to that record's route by its id, and the add buttons navigate to the same routes with
 * id 0. Nothing is written from this screen; all edits happen on the routes it opens.
 */
package com.beltenix.pads.ui.people

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.beltenix.pads.domain.ContactApp
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.Routes
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.components.TalkButton
import com.beltenix.pads.ui.sharing.MentorSection
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** The People tab: the people to reach out to, the catch-ups prepared for them, and mentor sharing. */
@Composable
fun PeopleScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    // remember keeps the same flow object across recompositions, so collectAsState doesn't
    // subscribe again each time. Until the first emission the empty list is used, so the empty
    // hint below can show briefly even when contacts exist.
    val contacts = remember { container.people.contacts }.collectAsState(emptyList())
    val catchUps = remember { container.catchUps.all }.collectAsState(emptyList())
    // back is null, so there is no back action, and the trailing action is the talk button, which
    // calls actions.talk with both arguments null.
    ScreenFrame("People", back = null, { TalkButton { actions.talk(null, null) } }) {
        item {
            PadsCard(padding = Space.s4) {
                Text("Your people", style = MaterialTheme.typography.titleMedium, color = c.ink)
                if (contacts.value.isEmpty()) {
                    Text(
                        "The people you would reach out to when things get hard. They stay on this computer.",
                        style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
                    )
                }
                // The supporting line joins role, the preferred app's label and availability with
                // " · ", dropping blank parts. A contact with role "Sister" and blank availability
                // shows "Sister · " followed by the app label.
                contacts.value.forEach { p ->
                    ChoiceRow(
                        title = p.name,
                        onClick = { actions.navigate(Routes.contact(p.id)) },
                        supporting = listOf(p.role, ContactApp.from(p.preferred).label, p.availability)
                            .filter { it.isNotBlank() }.joinToString(" · "),
                    )
                }
                // Id 0 is what this screen passes to the contact route for a new person, whereas
                // rows pass the stored id.
                PrimaryButton("Add someone", { actions.navigate(Routes.contact(0)) }, Modifier.fillMaxWidth(), icon = Icons.Rounded.PersonAdd)
            }
        }
        item {
            PadsCard(padding = Space.s4) {
                Text("Catch-ups", style = MaterialTheme.typography.titleMedium, color = c.ink)
                if (catchUps.value.isEmpty()) {
                    Text(
                        "Before you meet someone, note what's going well, what's on your mind and what you'll try next.",
                        style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
                    )
                }
                // A blank contact name falls back to "Catch-up". listOfNotNull drops the "Shared"
                // part while sharedAt is null, so an unshared catch-up shows only its day label
                // and a shared one shows the day label then " · Shared".
                catchUps.value.forEach { cu ->
                    ChoiceRow(
                        title = cu.contactName.ifBlank { "Catch-up" },
                        onClick = { actions.navigate(Routes.catchUp(cu.id)) },
                        supporting = listOfNotNull(LocalDays.shortLabel(LocalDays.dayOf(cu.createdAt)), cu.sharedAt?.let { "Shared" })
                            .joinToString(" · "),
                    )
                }
                // As with contacts, id 0 opens the catch-up route for a new one.
                SecondaryButton("Prepare a catch-up", { actions.navigate(Routes.catchUp(0)) }, Modifier.fillMaxWidth(), leading = Icons.Rounded.Add)
            }
        }
        // Mentor sharing: its section (ui.sharing), as an item of this list.
        item { MentorSection(actions) }
    }
}
