/*
 * Drives the mentor's screen from the sharing status flow, the settings flow and a list of inbox
 * notes that is loaded only once sign-in is seen. One effect keyed on sign-in refreshes status,
 * reads the inbox, clears the unseen-sharing marker and the notification, then keeps reloading
 * notes whenever sharingChanged emits. The list shows, in order, claims to confirm, request notes,
 * supported people with a mute toggle each, waiting offers, the offer-or-claim card and the
 * guides. One remembered busy flag is handed to the claim, offer and waiting-offer cards, so those
 * actions share it; claiming opens the ClaimSheet, which is drawn outside the frame.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.beltenix.pads.data.prefs.Settings
import com.beltenix.pads.data.sharing.Note
import com.beltenix.pads.data.sharing.SharingRepository
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.LocalPlatformUi
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.settings.KeepOffScreenshots
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

/**
 * The mentor's side: claims to confirm, the mentees' requests, the people they support (each with
 * its alerts on or muted), waiting offers, offering or claiming a code, and the mentor guides.
 * Kept out of screenshots.
 */
@Composable
fun MentorSpaceScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val platform = LocalPlatformUi.current
    val scope = rememberCoroutineScope()
    val status by container.sharing.status.collectAsState()
    val settings by container.settings.settings.collectAsState(Settings())
    // Holds the last inbox read; it starts empty and stays empty while signed out.
    val notes = remember { mutableStateOf<List<Note>>(emptyList()) }
    val offer = remember { mutableStateOf<SharingRepository.Invite?>(null) }
    val busy = remember { mutableStateOf(false) }
    val claiming = remember { mutableStateOf(false) }
    KeepOffScreenshots()
    // Keyed on sign-in, so signing in starts the load, and a change of sign-in cancels the running
    // effect, including its collection at the end.
    LaunchedEffect(status.signedIn) {
        // Nothing is fetched while signed out; the frame below then shows only the sign-in card.
        if (!status.signedIn) return@LaunchedEffect
        container.sharing.refresh()
        // runCatching turns any inbox failure into an empty list, so no request cards show.
        notes.value = runCatching { container.sharing.inbox() }.getOrDefault(emptyList())
        // These run after the inbox read, whether it worked or not, so opening the screen counts
        // as having seen the sharing news.
        container.settings.clearSharingUnseen()
        platform.clearSharingNotification()
        // A new request reloads the inbox while this screen is open.
        container.sharingChanged.collect(MentorNotesCollector(this, container, notes))
    }

    ScreenFrame("Mentor space", actions.back) {
        if (!status.signedIn) {
            item { SignInCard("Sign in to secure sharing to support someone.", actions) }
            // Ends the list builder early, so no other card is added while signed out.
            return@ScreenFrame
        }
        // Maps mentorship id to mentorship to name each request's sender; a note whose mentorship
        // is not in the status, or whose name is blank, reads "Someone you support".
        val byId = status.mentorships.associateBy { it.id }
        // Mentees awaiting my confirmation get a claim card here and are filtered out of "People
        // you support" below, so each mentee appears in just one of the two places.
        status.mentees.filter { it.awaitingMyConfirmation }.forEach { m ->
            item { PadsCard { ClaimConfirmContent(c, m, scope, actions, container, busy)(this) } }
        }
        // Only notes of kind "request" get a card; notes of other kinds are loaded but not shown.
        notes.value.filter { it.kind == "request" }.forEach { n ->
            val who = byId[n.mentorshipId]?.otherName?.ifBlank { null } ?: "Someone you support"
            item { PadsCard { NoteRequestContent(who, n, c, scope, container, notes)(this) } }
        }
        item {
            PadsCard(padding = Space.s4) {
                Text("People you support", style = MaterialTheme.typography.titleMedium, color = c.ink)
                val supported = status.mentees.filter { !it.awaitingMyConfirmation }
                if (supported.isEmpty()) {
                    Text(
                        "No one yet. Offer to mentor someone, or enter the invite code they sent you.",
                        style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
                    )
                }
                supported.forEach { m ->
                    val muted = m.id in settings.mutedMentees
                    // The supporting line joins the status label and, when muted, "Alerts muted":
                    // a paused, muted mentee reads "Paused · Alerts muted"; any status other than
                    // active or paused reads "Waiting to confirm".
                    ChoiceRow(
                        m.otherName.ifBlank { "Someone" },
                        OpenMentorshipAction(m, actions),
                        supporting = listOfNotNull(
                            when (m.status) {
                                "active" -> "Sharing"
                                "paused" -> "Paused"
                                else -> "Waiting to confirm"
                            },
                            if (muted) "Alerts muted" else null,
                        ).joinToString(" · "),
                    )
                    QuietButton(if (muted) "Turn alerts on" else "Mute alerts", {
                        // Writes the opposite of the value read at composition; the label flips
                        // once the settings flow emits the change.
                        scope.launch { container.settings.setMuted(m.id, !muted) }
                    }, compact = true, trailing = true)
                }
            }
        }
        // The waiting-offers card is left out entirely when there are none.
        if (status.waitingOffers.isNotEmpty()) {
            item {
                PadsCard(padding = Space.s4) {
                    status.waitingOffers.forEach { OfferCardContent(it, c, scope, actions, container, busy) }
                }
            }
        }
        item {
            PadsCard(padding = Space.s4) {
                // The offer state is handed to OfferAction; whenever it holds an invite, that
                // invite's code is shown just below.
                OfferAction(scope, actions, container, busy, offer)
                offer.value?.let { InviteCode(it) }
                SecondaryButton("Enter an invite code", { claiming.value = true }, Modifier.fillMaxWidth())
            }
        }
        item { PadsCard(padding = Space.s2) { ResourcesRow(actions) } }
    }

    // Both ends of the sheet clear claiming; onDone also toasts the message it is handed.
    if (claiming.value) {
        ClaimSheet(offer = false, onDone = {
            claiming.value = false
            actions.toast(it)
        }) { claiming.value = false }
    }
}

/** Why a screen needs the sharing sign-in, with the way to it. */
@Composable
internal fun SignInCard(why: String, actions: AppActions) {
    PadsCard {
        Text(why, style = MaterialTheme.typography.bodyLarge, color = PadsTheme.colors.ink)
        // Goes to the sharing sign-in route.
        PrimaryButton("Sign in", { actions.navigate(SharingRoutes.SIGN_IN) })
    }
}
