/*
 * Shows what secure sharing holds for this user: the local shares flow, how long messages are
 * kept, the phones signed in, the server's counts, and the display name. One effect keyed on
 * sign-in and a reload counter loads the remote values, each load keeping the previous value when
 * it fails. The keep-days, sign-out-others and stop-sharing helpers are handed the reload counter,
 * so bumping it reruns that effect. The pending-stop check runs even while signed out, so its
 * warning can show above the not-signed-in card.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import com.beltenix.pads.data.sharing.Phone
import com.beltenix.pads.data.sharing.ServerDatum
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ConfirmDialog
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

/**
 * What sharing keeps about you and for how long: what you share, how long messages stay, the
 * phones signed in, what the server holds, and your name there.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PrivacyCentreScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    val status by container.sharing.status.collectAsState()
    // remember keeps the first flow returned, so the same flow is collected across recompositions
    // rather than a fresh one each time.
    val shares = remember { container.sharing.shares }.collectAsState(emptyList())
    // Null means "Until the mentorship ends", matching the null chip below; it is also null before
    // the first load, and stays so if keepDays fails, so that chip shows as chosen until a value
    // arrives.
    val keep = remember { mutableStateOf<Int?>(null) }
    val phones = remember { mutableStateOf<List<Phone>>(emptyList()) }
    val data = remember { mutableStateOf<List<ServerDatum>>(emptyList()) }
    val waitingForSignIn = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val stopping = remember { mutableStateOf(false) }
    // Bumping this counter reruns the loading effect.
    val reload = remember { mutableIntStateOf(0) }
    LaunchedEffect(status.signedIn, reload.intValue) {
        // Checked before the sign-in test, so a share still waiting to be stopped is noticed while
        // signed out.
        waitingForSignIn.value = container.sharing.stopsWaitingForSignIn()
        if (!status.signedIn) return@LaunchedEffect
        // Filled only while blank, so a reload after saving or typing does not overwrite what is
        // in the field.
        if (name.value.isBlank()) name.value = container.settings.current().name
        // getOrDefault keeps the previous value, so a failed reload leaves the old keep days,
        // phones and counts on screen rather than clearing them.
        keep.value = runCatching { container.sharing.keepDays() }.getOrDefault(keep.value)
        phones.value = runCatching { container.sharing.phones() }.getOrDefault(phones.value)
        data.value = runCatching { container.sharing.serverData() }.getOrDefault(data.value)
    }

    ScreenFrame("Privacy centre", actions.back) {
        item {
            PadsCard {
                Text("On this computer", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text(
                    "Everything you write stays here, encrypted under your PIN. Only what you choose to share leaves, encrypted for your mentor alone.",
                    style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
                )
            }
        }
        // Shown whether or not the user is signed in, above every other sharing card.
        if (waitingForSignIn.value) {
            item {
                PadsCard {
                    Text(
                        "A share is still waiting to be stopped. Sign in so PADS can finish stopping it.",
                        style = MaterialTheme.typography.bodyMedium, color = c.danger,
                    )
                    PrimaryButton("Sign in", { actions.navigate(SharingRoutes.SIGN_IN) })
                }
            }
        }
        if (!status.signedIn) {
            item {
                PadsCard {
                    Text(
                        "You're not signed in to secure sharing, so the sharing server holds nothing you're using now.",
                        style = MaterialTheme.typography.bodyMedium, color = c.ink,
                    )
                }
            }
            // Signed out, the list ends here: no shares, keep days, phones, counts or name field.
            return@ScreenFrame
        }
        item {
            PadsCard {
                Text("What you share", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text(
                    if (shares.value.isEmpty()) "Nothing is shared." else "${shares.value.size} shared with ${shares.value.first().recipientName.ifBlank { "your mentor" }}.",
                    style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
                )
                // The button appears only while something is shared, and opens the confirm dialog
                // at the end rather than stopping at once.
                if (shares.value.isNotEmpty()) SecondaryButton("Stop sharing everything", { stopping.value = true })
            }
        }
        item {
            PadsCard {
                Text("How long messages are kept", style = MaterialTheme.typography.titleMedium, color = c.ink)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // Four choices, 30, 90 and 365 days and null for no limit; the chosen chip is
                    // the one equal to keep, and a tap hands the choice and the reload counter to
                    // applyKeepDays.
                    listOf(30, 90, 365, null).forEach { d ->
                        PadsChip(d?.let { "$it days" } ?: "Until the mentorship ends", keep.value == d, {
                            scope.launch { applyKeepDays(container, d, actions, keep, reload) }
                        })
                    }
                }
            }
        }
        item {
            PadsCard {
                Text("Signed in on", style = MaterialTheme.typography.titleMedium, color = c.ink)
                // Each phone reads its label, "(this one)" for this device, and its last-seen day.
                phones.value.forEach { p ->
                    Text(
                        "${p.label}${if (p.thisPhone) " (this one)" else ""} · last seen ${day(p.lastSeen)}",
                        style = MaterialTheme.typography.bodyMedium, color = c.ink,
                    )
                }
                // Offered only when at least one listed phone is not this one.
                if (phones.value.any { !it.thisPhone }) {
                    SecondaryButton("Sign out the others", { scope.launch { signOutOtherPhones(container, actions, reload) } })
                }
            }
        }
        item {
            PadsCard {
                Text("What the server keeps", style = MaterialTheme.typography.titleMedium, color = c.ink)
                Text("Encrypted items and messages it can't read, and counts like these:", style = MaterialTheme.typography.bodySmall, color = c.inkMuted)
                // Each server count is shown with its newest day only when newest is not null.
                data.value.forEach { d ->
                    Text(
                        "${d.what}: ${d.count}${d.newest?.let { " · newest ${day(it)}" } ?: ""}",
                        style = MaterialTheme.typography.bodyMedium, color = c.ink,
                    )
                }
            }
        }
        item {
            PadsCard {
                Text("Your name on sharing", style = MaterialTheme.typography.titleMedium, color = c.ink)
                PadsField(name, "What your mentor or mentee sees", singleLine = true)
                // Enabled only while idle and with a non-blank name; runBusy keeps it off during
                // the call.
                PrimaryButton("Save name", {
                    scope.runBusy(busy, actions) {
                        container.sharing.updateDisplayName(name.value)
                        // The toast runs only after updateDisplayName returns; a failure skips it
                        // and is toasted by runBusy instead.
                        actions.toast("Saved")
                    }
                }, enabled = !busy.value && name.value.isNotBlank())
            }
        }
    }

    // Dismiss clears stopping; confirming launches stopSharingEverything with the shares state and
    // reload counter.
    if (stopping.value) {
        ConfirmDialog(
            "Stop sharing everything?",
            "Your mentor no longer sees anything you shared. You can share again later.",
            "Stop sharing",
            "Keep sharing",
            { stopping.value = false },
        ) { scope.launch { stopSharingEverything(container, actions, shares, reload) } }
    }
}
