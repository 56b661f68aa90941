/*
 * Draws the mentor-sharing part of the screen from the repository's status, shares and overview
 * flows. Signed out, it offers only sign-in. Signed in, one effect refreshes the repository, loads
 * goal suggestions from the inbox, clears the unseen marker and the platform notification, then
 * keeps collecting change events through MentorNotesCollector. The mentee card picks its content
 * from myMentor in a fixed order: no tie, a claim awaiting this user's answer, pending, then
 * active or paused. Buttons set flags or run actions through runBusy with a shared busy flag, and
 * the dialogs and sheets drawn after the column read those flags.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VolunteerActivism
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.beltenix.pads.data.sharing.Mentorship
import com.beltenix.pads.data.sharing.Note
import com.beltenix.pads.data.sharing.SharingRepository
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.LocalPlatformUi
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.ConfirmDialog
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

/**
 * Mentor sharing on the People screen. For the mentee side: inviting a mentor or entering their
 * offer, confirming who claimed the invite, pausing, resuming or ending, a changed key, the
 * mentor's goal suggestions, asking for support and stopping every share. For the mentor side:
 * the way to Mentor space and offering to mentor someone.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MentorSection(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val platform = LocalPlatformUi.current
    val scope = rememberCoroutineScope()
    val status by container.sharing.status.collectAsState()
    // remember keeps one flow instance across recompositions, so collectAsState does not
    // resubscribe; the list is empty until the first emission.
    val shares = remember { container.sharing.shares }.collectAsState(emptyList())
    // Null until the overview flow first emits; the count line below waits for it.
    val overview by remember { container.sharing.overview }.collectAsState(null)
    val suggestions = remember { mutableStateOf<List<Note>>(emptyList()) }
    val invite = remember { mutableStateOf<SharingRepository.Invite?>(null) }
    val offer = remember { mutableStateOf<SharingRepository.Invite?>(null) }
    val busy = remember { mutableStateOf(false) }
    val claiming = remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }
    val ending = remember { mutableStateOf<Mentorship?>(null) }
    val stopping = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    // Keyed on signedIn: signing in starts the work, and signing out cancels it, including the
    // collection at the end.
    LaunchedEffect(status.signedIn) {
        if (!status.signedIn) return@LaunchedEffect
        container.sharing.refresh()
        // An inbox failure yields an empty list, so no suggestions show rather than an error; only
        // notes of kind "suggestion" are kept.
        suggestions.value = runCatching { container.sharing.inbox() }.getOrDefault(emptyList()).filter { it.kind == "suggestion" }
        // The alerts lead here or to Mentor space; being here means they are seen.
        container.settings.clearSharingUnseen()
        platform.clearSharingNotification()
        // A new suggestion shows while this screen is open.
        container.sharingChanged.collect(MentorNotesCollector(this, container, suggestions))
    }

    // Signed out, the card returns from the composable early, so no mentor state, dialog or sheet
    // is composed.
    if (!status.signedIn) {
        PadsCard(padding = Space.s4) {
            Text("Mentor sharing", style = MaterialTheme.typography.titleMedium, color = c.ink)
            Text(
                "Share chosen goals, habits, tasks and check-ins with one person you trust. They're encrypted on this computer before they leave it.",
                style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
            )
            PrimaryButton("Turn on secure sharing", { actions.navigate(SharingRoutes.SIGN_IN) }, Modifier.fillMaxWidth())
        }
        return
    }

    // Null means no tie yet, which shows the invite branch below.
    val m = status.myMentor
    val name = m?.otherName?.ifBlank { null } ?: "Your mentor"
    // A used invite code leaves the screen once its tie appears.
    LaunchedEffect(m?.otherId) { if (m?.otherId != null) invite.value = null }
    Column(verticalArrangement = Arrangement.spacedBy(Space.s4)) {
        PadsCard(padding = Space.s4) {
            Text("Your mentor", style = MaterialTheme.typography.titleMedium, color = c.ink)
            // The branches are tried in order, so awaitingMyConfirmation wins over a "pending"
            // status.
            when {
                m == null -> {
                    Text(
                        "Invite someone you trust to be your mentor. They'll need PADS too, and they see only what you choose to share.",
                        style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
                    )
                    // invite is local state, so the code shows only in the composition that
                    // created it, until the effect above clears it.
                    invite.value?.let { InviteCode(it) }
                    PrimaryButton("Invite a mentor", {
                        // The action object is built and invoked in one step inside runBusy.
                        scope.runBusy(busy, actions) { CreateInviteAction(container, invite)() }
                    }, Modifier.fillMaxWidth(), enabled = !busy.value)
                    QuietButton("I have a code from a mentor", { claiming.value = true })
                }
                m.awaitingMyConfirmation -> {
                    Text(
                        "$name${m.otherEmail?.let { " ($it)" } ?: ""} entered your invite code. Is this the person you asked?",
                        style = MaterialTheme.typography.bodyMedium, color = c.ink,
                    )
                    PrimaryButton("Yes, that's them", {
                        scope.runBusy(busy, actions) { MentorAcceptClaim(container, m)() }
                    }, Modifier.fillMaxWidth(), enabled = !busy.value)
                    // Both answers run through runBusy with the same busy flag as the rest of the
                    // card.
                    QuietButton("No, that's not them", { scope.runBusy(busy, actions) { MentorRejectClaim(container, m)() } })
                }
                m.status == "pending" -> {
                    // Either this person's own invite, not claimed yet, or a mentor's offer they
                    // claimed, waiting for the mentor to confirm.
                    Text(
                        if (m.otherId == null) "Invite waiting${m.inviteExpiresAt?.let { " · works until ${day(it)}" } ?: ""}"
                        else "Waiting for $name to confirm it's you.",
                        style = MaterialTheme.typography.bodyMedium, color = c.ink,
                    )
                    invite.value?.let { InviteCode(it) }
                    // Both cases call cancelInvite; only the label differs.
                    QuietButton(if (m.otherId == null) "Cancel this invite" else "Cancel", {
                        scope.runBusy(busy, actions) { container.sharing.cancelInvite(m) }
                    })
                }
                else -> {
                    Text(name, style = MaterialTheme.typography.titleSmall, color = c.ink)
                    Text(
                        if (m.status == "active") "Sees only what you share with them."
                        else "Paused: $name can't see your shared items.",
                        style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
                    )
                    SafetyCodesBlock(m, name)
                    // The warning and the They match button stay while this tie's id is in
                    // keyChanged.
                    if (m.id in status.keyChanged) {
                        Text(
                            "$name's security key changed, as it does on a new phone. Check their code above with them before anything more is sent.",
                            style = MaterialTheme.typography.bodyMedium, color = c.danger,
                        )
                        PrimaryButton("They match", {
                            scope.runBusy(busy, actions) { MentorConfirmKey(container, m, actions)() }
                        }, enabled = !busy.value)
                    }
                    overview?.let {
                        // With three shares this reads "3 shared · <overview label>".
                        Text("${shares.value.size} shared · ${it.label.text}", style = MaterialTheme.typography.labelLarge, color = c.inkMuted)
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                        SecondaryButton("Messages", { actions.navigate(SharingRoutes.chat(m.id)) })
                        // Asking for support and sharing a summary are offered only on an active
                        // tie.
                        if (m.status == "active") {
                            SecondaryButton("Ask for support", { asking.value = true })
                            SecondaryButton("Share a summary", { actions.navigate(SharingRoutes.SUMMARY) })
                        }
                    }
                    Row {
                        // The status picks Pause or Resume; MentorActivate is the resume path.
                        if (m.status == "active") {
                            QuietButton("Pause sharing", { scope.runBusy(busy, actions) { MentorPauseWithToast(container, m, actions)() } })
                        } else {
                            QuietButton("Resume sharing", { scope.runBusy(busy, actions) { MentorActivate(container, m)() } })
                        }
                        // Ending only stores the tie; the confirm dialog below does the work.
                        QuietButton("End mentorship", { ending.value = m })
                    }
                    // Shown only when at least one share exists, and it too asks first.
                    if (shares.value.isNotEmpty()) QuietButton("Stop sharing everything", { stopping.value = true })
                }
            }
        }
        // Notes without a suggestion payload are skipped by the let.
        suggestions.value.forEach { n ->
            n.suggestion?.let { s ->
                PadsCard(padding = Space.s4) {
                    Text("$name suggests a goal · ${day(n.at)}", style = MaterialTheme.typography.labelMedium, color = c.inkMuted)
                    Text(s.title, style = MaterialTheme.typography.titleMedium, color = c.ink)
                    if (s.why.isNotBlank()) Text(s.why, style = MaterialTheme.typography.bodyMedium, color = c.ink)
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                        PrimaryButton("Add to my goals", {
                            // Accept and dismiss are both handed the suggestions state along with
                            // the note.
                            scope.runBusy(busy, actions) { acceptSuggestion(s, container, n, actions, suggestions) }
                        }, enabled = !busy.value)
                        QuietButton("Not now", { scope.runBusy(busy, actions) { dismissSuggestion(container, n, suggestions) } })
                    }
                }
            }
        }
        PadsCard(padding = Space.s4) {
            Text("Mentoring", style = MaterialTheme.typography.titleMedium, color = c.ink)
            ChoiceRow(
                "Mentor space",
                { actions.navigate(SharingRoutes.MENTOR_SPACE) },
                leading = Icons.Rounded.VolunteerActivism,
                supporting = if (status.mentorsAnyone) "${status.mentees.size} you support" else "Support someone who asks you",
            )
            // OfferAction is handed the offer state, whose code, once set, shows just below.
            OfferAction(scope, actions, container, busy, offer)
            offer.value?.let { InviteCode(it) }
            // Each offer still waiting gets its own content in this card.
            status.waitingOffers.forEach { OfferCardContent(it, c, scope, actions, container, busy) }
        }
    }

    if (claiming.value) {
        // offer = true because on this side the user claims a mentor's offer; onDone closes the
        // sheet and toasts the line it gets.
        ClaimSheet(offer = true, onDone = {
            claiming.value = false
            actions.toast(it)
        }) { claiming.value = false }
    }
    // Guarded on m because the tie may be gone while the flag is still set.
    if (asking.value && m != null) RequestSheet(m, actions) { asking.value = false }
    // ending holds the tie captured at tap time, so the dialog acts on that tie even if status
    // changes meanwhile.
    ending.value?.let { e ->
        ConfirmDialog(
            "End the mentorship with $name?",
            "Your shared items are taken back and your messages are deleted. This can't be undone.",
            "End it",
            "Keep it",
            { ending.value = null },
        ) { scope.runBusy(busy, actions) { endMentorship(container, e, actions) } }
    }
    if (stopping.value) {
        ConfirmDialog(
            "Stop sharing everything?",
            "$name no longer sees anything you shared. You can share again later.",
            "Stop sharing",
            "Keep sharing",
            { stopping.value = false },
        ) { scope.launch { stopSharingEverything(container, actions, shares, reload) } }
    }
}

/** A new invite or offer code, the day it stops working, and a way to copy it. */
@Composable
internal fun InviteCode(invite: SharingRepository.Invite) {
    val c = PadsTheme.colors
    val platform = LocalPlatformUi.current
    Text(invite.code, style = MaterialTheme.typography.headlineSmall, color = c.ink)
    Text("Send this code to them. It works until ${day(invite.expiresAt)}.", style = MaterialTheme.typography.bodySmall, color = c.inkMuted)
    // copyText gets the label "Code" along with the code itself.
    QuietButton("Copy code", { platform.copyText("Code", invite.code) }, compact = true)
}

/** A request to the mentor, in a few words; they see it in their Mentor space. */
@Composable
private fun RequestSheet(m: Mentorship, actions: AppActions, onDismiss: () -> Unit) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    // A blank name becomes "your mentor" in the title and the toast.
    val name = m.otherName.ifBlank { "your mentor" }
    PadsSheet("Ask $name for support", onDismiss) {
        Text("They'll see it in their Mentor space and reply in your usual way.", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
        PadsField(text, "What would help?")
        problem.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = c.danger) }
        PrimaryButton("Send", {
            // busy is set and the old error cleared before the launch, so Send disables at once;
            // sendMentorRequest gets the text, busy and problem states and the toast-and-close
            // callback.
            busy.value = true
            problem.value = null
            scope.launch {
                sendMentorRequest(container, m, {
                    actions.toast("Sent to $name")
                    onDismiss()
                }, text, busy, problem)
            }
        }, enabled = !busy.value && text.value.isNotBlank())
    }
}
