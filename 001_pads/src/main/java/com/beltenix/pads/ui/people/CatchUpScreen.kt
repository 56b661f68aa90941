/*
 * Builds a catch-up form whose fields live in screen state. It loads the stored catch-up whenever
 * the saved id changes and picks a default contact when the contact list changes. Each composition
 * rebuilds a CatchUp.Draft from the fields, and the save, share and plan actions all use it. Both
 * save buttons set a busy flag that disables them. The share sheet appears while choosingApp is
 * set and a contact is chosen, and shareCatchUp marks the stored row shared only when an app
 * opened.
 */
package com.beltenix.pads.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.CatchUpEntity
import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.domain.CatchUp
import com.beltenix.pads.domain.ContactApp
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.LocalPlatformUi
import com.beltenix.pads.ui.PlatformUi
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

/**
 * Prepares a catch-up (id 0) or reopens one: who it's for, the four sections and the goals to
 * mention. It is saved privately, shared through the person's app, or its steps go to My Plan.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CatchUpScreen(id: Long, actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val platform = LocalPlatformUi.current
    val scope = rememberCoroutineScope()
    val contacts = remember { container.people.contacts }.collectAsState(emptyList())
    val goals = remember { container.life.goals }.collectAsState(emptyList())
    // Starts at the route id, which is 0 for a new catch-up. Because the loading effect is keyed
    // on this value, a first save that changes it from 0 to the new row id runs the loader again.
    val savedId = remember { mutableLongStateOf(id) }
    val existing = remember { mutableStateOf<CatchUpEntity?>(null) }
    val loaded = remember { mutableStateOf(false) }
    // -1 stands for "no contact chosen" and becomes a null contactId below.
    val contactKey = remember { mutableLongStateOf(-1L) }
    val contactChosen = remember { mutableStateOf(false) }
    val goingWell = remember { mutableStateOf("") }
    val onMyMind = remember { mutableStateOf("") }
    val talkAbout = remember { mutableStateOf("") }
    val step1 = remember { mutableStateOf("") }
    val step2 = remember { mutableStateOf("") }
    val step3 = remember { mutableStateOf("") }
    val goalsText = remember { mutableStateOf("") }
    val choosingApp = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(savedId.longValue) {
        loadCatchUp(container, savedId, existing, loaded, contactKey, contactChosen, goingWell, onMyMind, talkAbout, step1, step2, step3, goalsText)
    }
    // Runs again each time the contact list emits, starting with the empty initial value.
    LaunchedEffect(contacts.value) { selectDefaultCatchUpContact(contactChosen, contacts, contactKey) }
    val contactId = contactKey.longValue.takeIf { it != -1L }
    // Null when no contact is chosen or when the chosen id is not in the current list.
    val contact = contacts.value.firstOrNull { it.id == contactId }
    // Always three entries, blanks included. Blank steps are dropped only when they are sent to My
    // Plan.
    val steps = listOf(step1.value, step2.value, step3.value)
    // The goals text is split into lines, one goal per line.
    val draft = CatchUp.Draft(goingWell.value, onMyMind.value, talkAbout.value, steps, CatchUp.splitLines(goalsText.value))
    val heading = MaterialTheme.typography.titleMedium

    ScreenFrame(if (existing.value == null) "Prepare a catch-up" else "Catch-up", actions.back, { CatchUpTopBarActions(actions) }) {
        item {
            PadsCard {
                Text("Who it's for", style = heading, color = c.ink)
                if (contacts.value.isEmpty()) {
                    Text("Add someone on People to share it with them.", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) { CatchUpContactChips(contacts, contactId, contactKey) }
                // The shared label shows only after the stored row has a sharedAt time.
                existing.value?.sharedAt?.let {
                    Text("Shared ${LocalDays.shortLabel(LocalDays.dayOf(it))}", style = MaterialTheme.typography.labelMedium, color = c.inkMuted)
                }
            }
        }
        item {
            PadsCard {
                PadsField(goingWell, CatchUp.GOING_WELL)
                PadsField(onMyMind, CatchUp.ON_MY_MIND)
                PadsField(talkAbout, CatchUp.TALK_ABOUT)
                Text(CatchUp.TRY_NEXT, style = heading, color = c.ink)
                PadsField(step1, "Step 1", singleLine = true)
                PadsField(step2, "Step 2", singleLine = true)
                PadsField(step3, "Step 3", singleLine = true)
                // The button appears once any step has text, and only the non-blank steps are
                // passed on.
                if (steps.any { it.isNotBlank() }) {
                    QuietButton("Add steps to My Plan", {
                        scope.launch { addStepsToPlan(steps.filter { it.isNotBlank() }, actions, container) }
                    }, compact = true)
                }
            }
        }
        // The goals card is hidden entirely while there are no goals.
        if (goals.value.isNotEmpty()) {
            item {
                PadsCard {
                    Text("Goals to mention", style = heading, color = c.ink)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                        // The selection is derived from the lines already in goalsText, so the
                        // chips and the text stay in step.
                        GoalChipsContent(goals, CatchUp.splitLines(goalsText.value).toSet(), goalsText)
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Saving is blocked while a save is running or while the draft is empty.
                val canSave = !busy.value && !draft.isEmpty
                if (contact != null) {
                    PrimaryButton("Share with ${contact.name}", {
                        // Busy is set before the coroutine starts, so the next composition
                        // disables both save buttons against a second tap.
                        busy.value = true
                        scope.launch { saveCatchUp(contact, actions, container, contactId, draft, existing, savedId, choosingApp, busy) }
                    }, enabled = canSave)
                    SecondaryButton("Save privately", {
                        busy.value = true
                        scope.launch { saveCatchUpDraft(actions, contact, container, contactId, draft, existing, savedId, busy) }
                    }, enabled = canSave)
                } else {
                    // With nobody to share with, saving is private and says so.
                    PrimaryButton("Save privately", {
                        busy.value = true
                        // With no contact, the same save path runs with a null contact.
                        scope.launch { saveCatchUp(null, actions, container, contactId, draft, existing, savedId, choosingApp, busy) }
                    }, enabled = canSave)
                }
                // Delete appears only once a stored row exists, and it leaves the screen after
                // deleting.
                existing.value?.let { e ->
                    QuietButton("Delete", {
                        scope.launch {
                            container.catchUps.delete(e)
                            actions.back()
                        }
                    })
                }
            }
        }
    }
    // The sheet also closes if the contact disappears from the list while it is open.
    if (choosingApp.value && contact != null) {
        PadsSheet("Share with ${contact.name}", { choosingApp.value = false }) {
            // The contact's reachable apps, with the preferred one first. The list is empty when
            // no number is saved.
            val apps = helpApps(contact)
            if (apps.isEmpty()) Text("There's no number saved for ${contact.name} yet.", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
            apps.forEach { app ->
                ChoiceRow(app.label, {
                    // The sheet closes before the hand-off starts.
                    choosingApp.value = false
                    scope.launch { shareCatchUp(platform, container, actions, contact, app, draft, existing) }
                })
            }
        }
    }
}

/**
 * Hands the saved catch-up, headed with the user's name, to [contact] through [app] and marks it
 * shared once the app opened; otherwise the text is left copied to paste.
 */
internal suspend fun shareCatchUp(
    platform: PlatformUi,
    container: AppContainer,
    actions: AppActions,
    contact: ContactEntity,
    app: ContactApp,
    draft: CatchUp.Draft,
    existing: MutableState<CatchUpEntity?>,
) {
    // Does nothing until the catch-up has a stored row.
    val e = existing.value ?: return
    // The shared text is formatted from the current draft and the user's name as it is in settings
    // at the moment of sharing.
    if (handOffOrCopy(platform, contact, app, CatchUp.format(draft, container.settings.current().name))) {
        markCatchUpShared(container, e)
        // The row is re-read so the "Shared …" label picks up the new sharedAt time.
        existing.value = container.catchUps.get(e.id)
    } else {
        // handOffOrCopy has already copied the text, which is why the toast can say so.
        actions.toast("${app.label} didn't open. The catch-up is copied, ready to paste.")
    }
}
