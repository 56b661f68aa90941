/*
 * Runs the Linked devices screen, which shows this computer's sync state and links, renames and
 * removes devices. The top composable owns all remembered state and passes it to LinkStepCard and
 * DeviceRow. Every button action goes through runDeviceAction, which holds `busy` while the action
 * runs and writes any failure to `problem`. One effect loads the device list and usage again
 * whenever `reload` is bumped or sync turns on or off. A second effect runs only while this
 * computer shows a link code: it polls progress and finishes the link.
 */
package com.beltenix.pads.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltenix.pads.data.sync.LinkProgress
import com.beltenix.pads.data.sync.SyncDeviceInfo
import com.beltenix.pads.sync.LinkCodes
import com.beltenix.pads.sync.SafetyCodes
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.sharing.SignInCard
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Linked devices: this computer's sync status and the account's devices; turning sync on, linking
 * this computer or another device, renaming, removing and turning sync off everywhere.
 */
@Composable
fun LinkedDevicesScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    // Both statuses are collected flows, so the screen recomposes when sync or the sharing sign-in
    // changes.
    val status by container.deviceSync.status.collectAsState()
    val sharing by container.sharing.status.collectAsState()
    // The current linking step; LinkStepCard draws it and the polling effect watches it for
    // Showing.
    val step = remember { mutableStateOf<LinkStep>(LinkStep.None) }
    val code = remember { mutableStateOf("") }
    // True after a claim finds no device for the typed or scanned code; typing in the field clears
    // it.
    val notFound = remember { mutableStateOf(false) }
    // A counter used only as an effect key: each increment reloads the device list and usage.
    val reload = remember { mutableIntStateOf(0) }
    // Null until the first load succeeds; an empty list hides the Devices card as well.
    val devices = remember { mutableStateOf<List<SyncDeviceInfo>?>(null) }
    // Item count and byte count held by the sharing service; null while sync is off here.
    val usage = remember { mutableStateOf<Pair<Int, Long>?>(null) }
    // The latest link progress while a code shows; it is reset to null whenever the shown offer
    // changes.
    val progress = remember { mutableStateOf<LinkProgress?>(null) }
    // Null when not renaming; otherwise the draft name being edited.
    val renaming = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Wraps runDeviceAction so children receive a single function that takes a suspend block.
    val run = { block: suspend () -> Unit -> runDeviceAction(scope, busy, problem, block) }
    // The scanner launcher can be null, in which case LinkStepCard shows no scan button.
    val scan = rememberCodeScanner { scanned -> run { claimScannedDevice(container, scanned, notFound, step) } }

    // The list and usage need a sign-in; a failure shows why instead of the list.
    LaunchedEffect(reload.intValue, status.on) {
        // A failure keeps the previous list and only sets `problem`. An exception with a null
        // message leaves nothing visible, because `problem` is shown only when non-null.
        try {
            devices.value = container.deviceSync.devices()
            // Usage is fetched only when sync is on. Because status.on is a key, turning sync on
            // or off fetches it again or clears it.
            usage.value = if (status.on) container.deviceSync.usage() else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem.value = e.message
        }
    }
    // While a code shows, the claimer waits only about 30 s for this side's answer, so poll often.
    val showing = step.value as? LinkStep.Showing
    // The key is the Showing value itself. Leaving Showing, or showing a new offer, cancels the
    // running loop. When the step leaves Showing, the new run only resets progress, because its
    // while condition is false.
    LaunchedEffect(showing) {
        progress.value = null
        while (showing != null) {
            // Polls every 1.2 s, well within the claimer's wait.
            delay(1200)
            // Approval removes the offer, after which progress reads as expired; so once a safety
            // code has shown, finishing is tried first. It stays false until the other side approves.
            val finished = progress.value?.safetyCode != null && try {
                container.deviceSync.finishLink()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed finish ends the attempt: the reason is shown and the step returns to
                // None, which cancels this effect.
                problem.value = e.message
                step.value = LinkStep.None
                break
            }
            // On success, sync is restarted, the step is cleared, a toast is shown and the device
            // list is reloaded.
            if (finished) {
                container.restartDeviceSync()
                step.value = LinkStep.None
                actions.toast("Linked. Your PADS is on its way.")
                reload.intValue++
                break
            }
            // A failed or null progress read is skipped silently, and the loop waits for the next
            // poll.
            val p = runCatching { container.deviceSync.linkProgress() }.getOrNull() ?: continue
            // Expiry ends the attempt only when neither this read nor any earlier one carried a
            // safety code. For example, if a code was stored earlier and this read comes back
            // expired with no code, the loop carries on and keeps calling finishLink.
            if (p.safetyCode == null && p.expired && progress.value?.safetyCode == null) {
                problem.value = "That code ran out. Make a new one."
                step.value = LinkStep.None
                break
            }
            // Progress is stored when the read has a safety code or none has been stored yet. Once
            // a code is stored, a later read without one never replaces it, so the code stays on
            // screen.
            if (p.safetyCode != null || progress.value?.safetyCode == null) progress.value = p
        }
    }

    ScreenFrame("Linked devices", actions.back) {
        item {
            Text(
                "Keep PADS the same on your computers. Each one needs the same sharing sign-in. " +
                    "Everything is sealed before it leaves, so the sharing service can't read it.",
                style = MaterialTheme.typography.bodyLarge,
                color = c.inkMuted,
            )
        }
        // `return@ScreenFrame` stops adding items, so a signed-out person sees only the intro and
        // the sign-in card.
        if (!sharing.signedIn) {
            item { SignInCard("Sign in to secure sharing to link this computer.", actions) }
            return@ScreenFrame
        }
        // An action's or load's failure shows above the cards until the next action clears it.
        problem.value?.let { text ->
            item { Text(text, style = MaterialTheme.typography.bodyMedium, color = c.danger) }
        }
        item {
            PadsCard {
                Text("This computer", style = MaterialTheme.typography.titleMedium, color = c.ink)
                val rename = renaming.value
                // Shows the name as text, or an editable field while a draft exists.
                if (rename == null) {
                    Text(status.deviceName.ifBlank { "Not named yet" }, style = MaterialTheme.typography.bodyLarge, color = c.ink)
                } else {
                    OutlinedTextField(
                        rename,
                        { renaming.value = it.take(60) },
                        Modifier.fillMaxWidth(),
                        label = { Text("Name") },
                        singleLine = true,
                    )
                }
                Text(statusLine(status.label.text, status.lastSyncAt, status.waiting), style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
                // Bytes are shown in decimal megabytes with one place, for example 2,350,000 bytes
                // gives "2.4 MB"; exactly one item reads "item".
                usage.value?.let { (rows, bytes) ->
                    Text(
                        "$rows item${if (rows == 1) "" else "s"} and ${"%.1f".format(bytes / 1_000_000.0)} MB held by the sharing service",
                        style = MaterialTheme.typography.bodySmall,
                        color = c.inkMuted,
                    )
                }
                status.problem?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = c.danger) }
                // Three button sets: Save and Cancel while renaming, Sync now and Rename when sync
                // is on, and otherwise Turn on sync and Link this device.
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    if (rename != null) {
                        // If rename throws, the later steps are skipped: the draft stays open and
                        // the failure shows as `problem`.
                        PrimaryButton("Save", { run { container.deviceSync.rename(rename); renaming.value = null; reload.intValue++ } }, enabled = !busy.value)
                        QuietButton("Cancel", { renaming.value = null })
                    } else if (status.on) {
                        PrimaryButton("Sync now", { run { syncNowAndReload(container, reload) } }, enabled = !busy.value, icon = Icons.Rounded.Sync)
                        // Starts the draft from the current name.
                        QuietButton("Rename", { renaming.value = status.deviceName })
                    } else {
                        PrimaryButton("Turn on sync here", { run { restartSyncHere(container, reload) } }, enabled = !busy.value)
                        // Disabled while any link step is open, so only one offer or claim is in
                        // progress at a time.
                        SecondaryButton("Link this device", { run { showLinkOffer(container, step) } }, enabled = !busy.value && step.value == LinkStep.None)
                    }
                }
                // Shown when status.removed is set, whatever the buttons above show.
                if (status.removed) {
                    Text(
                        "Everything here stays. Turn sync on here, or link this device again from another one.",
                        style = MaterialTheme.typography.bodySmall,
                        color = c.inkMuted,
                    )
                }
            }
        }
        // The card gets the state holders themselves, so its changes reach this screen and the
        // polling effect.
        item { LinkStepCard(step, code, notFound, progress, busy, scan, run, actions, reload) }
        devices.value?.takeIf { it.isNotEmpty() }?.let { list ->
            item {
                PadsCard(padding = Space.s4) {
                    Text("Devices", style = MaterialTheme.typography.titleMedium, color = c.ink)
                    // Each row gets status.on, so rows show Remove only while sync is on here.
                    list.forEach { d -> DeviceRow(d, status.on, busy, run, reload) }
                }
            }
        }
        if (status.on) {
            item {
                PadsCard {
                    Text("Turn off sync", style = MaterialTheme.typography.titleMedium, color = c.ink)
                    Text(
                        "Stops sync on every device and clears the sealed copy on the sharing service. " +
                            "Everything on each computer stays.",
                        style = MaterialTheme.typography.bodySmall,
                        color = c.inkMuted,
                    )
                    // turnOffDevices is given the devices state along with the container.
                    QuietButton("Turn off everywhere", { run { turnOffDevices(container, devices) } }, enabled = !busy.value)
                }
            }
        }
    }
}

/** The linking steps: add a device by its code, confirm its safety code, or show this one's code. */
@Composable
private fun LinkStepCard(
    step: MutableState<LinkStep>,
    code: MutableState<String>,
    notFound: MutableState<Boolean>,
    progress: MutableState<LinkProgress?>,
    busy: MutableState<Boolean>,
    scan: (() -> Unit)?,
    run: (suspend () -> Unit) -> Unit,
    actions: AppActions,
    reload: MutableIntState,
) {
    val c = PadsTheme.colors
    val container = appContainer()
    val status by container.deviceSync.status.collectAsState()
    // Resets the step, the typed code and the not-found flag together. Leaving Showing this way
    // also cancels the parent's polling loop.
    val cancel = {
        step.value = LinkStep.None
        code.value = ""
        notFound.value = false
    }
    when (val s = step.value) {
        // With no step open, the Add a device button shows only when sync is on here; otherwise
        // nothing is drawn.
        LinkStep.None -> if (status.on) {
            SecondaryButton("Add a device", { step.value = LinkStep.EnterCode }, Modifier.fillMaxWidth(), leading = Icons.Rounded.Add)
        }
        LinkStep.EnterCode -> PadsCard {
            Text("Add a device", style = MaterialTheme.typography.titleMedium, color = c.ink)
            Text(
                "On the other computer, open Linked devices and choose Link this device. Type the code it shows.",
                style = MaterialTheme.typography.bodyMedium,
                color = c.inkMuted,
            )
            OutlinedTextField(
                code.value,
                {
                    // Any edit clears the not-found warning, so it applies only to the code that
                    // was tried.
                    code.value = it
                    notFound.value = false
                },
                Modifier.fillMaxWidth(),
                label = { Text("Code") },
                singleLine = true,
            )
            if (notFound.value) {
                Text("No device is showing that code. Check it and try again.", style = MaterialTheme.typography.bodySmall, color = c.danger)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // The Continue button is disabled until LinkCodes.isWellFormed accepts the text;
                // while a claim runs, its label says it is waiting.
                PrimaryButton(
                    if (busy.value) "Waiting for the other device…" else "Continue",
                    { run { claimCode(container, code, notFound, step) } },
                    enabled = !busy.value && LinkCodes.isWellFormed(code.value),
                )
                if (scan != null) SecondaryButton("Scan the code", scan)
                QuietButton("Cancel", cancel)
            }
        }
        is LinkStep.Confirm -> PadsCard {
            // A blank device name falls back to generic wording in both the title and the hint.
            Text("Link ${s.device.name.ifBlank { "this device" }}?", style = MaterialTheme.typography.titleMedium, color = c.ink)
            Text(
                "Check that ${s.device.name.ifBlank { "the other device" }} shows this same safety code. " +
                    "If it doesn't, cancel.",
                style = MaterialTheme.typography.bodyMedium,
                color = c.inkMuted,
            )
            // The safety code is displayed through SafetyCodes.format in the large style so it can
            // be compared with the other screen.
            Text(SafetyCodes.format(s.device.safetyCode), style = MaterialTheme.typography.displaySmall, color = c.ink)
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Approving passes the step, code and reload holders, so approveDevice can reset
                // the card and refresh the list.
                PrimaryButton("Approve", { run { approveDevice(container, s.device, actions, step, code, reload) } }, enabled = !busy.value)
                QuietButton("Cancel", cancel)
            }
        }
        is LinkStep.Showing -> PadsCard {
            Text("Link this device", style = MaterialTheme.typography.titleMedium, color = c.ink)
            Text(
                "On a computer that already syncs, open Linked devices, choose Add a device and type:",
                style = MaterialTheme.typography.bodyMedium,
                color = c.inkMuted,
            )
            Text(LinkCodes.format(s.offer.code), style = MaterialTheme.typography.displaySmall, color = c.ink)
            // The expiry time goes through `clock`, which shows "not yet" for a value of 0 or
            // less.
            Text("Works until ${clock(s.offer.expiresAt)}. Keep this open.", style = MaterialTheme.typography.bodySmall, color = c.inkMuted)
            val p = progress.value
            // Once a safety code is stored it is shown; otherwise, if someone has claimed the
            // code, their name is shown; before a claim, neither appears.
            if (p?.safetyCode != null) {
                Text(
                    "${p.claimedBy ?: "Your other device"} should show this safety code. Approve it there if it matches.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.ink,
                )
                Text(SafetyCodes.format(p.safetyCode), style = MaterialTheme.typography.displaySmall, color = c.ink)
            } else if (p?.claimedBy != null) {
                Text("${p.claimedBy} has the code…", style = MaterialTheme.typography.bodyMedium, color = c.ink)
            }
            // Shown for the whole time the code is displayed.
            Text(
                "What's on this computer will be replaced by what your other devices hold.",
                style = MaterialTheme.typography.bodySmall,
                color = c.danger,
            )
            QuietButton("Cancel", cancel)
        }
    }
}

/** One device of the account; another linked device can be removed from here. */
@Composable
private fun DeviceRow(
    d: SyncDeviceInfo,
    on: Boolean,
    busy: MutableState<Boolean>,
    run: (suspend () -> Unit) -> Unit,
    reload: MutableIntState,
) {
    val c = PadsTheme.colors
    val container = appContainer()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
        Icon(Icons.Rounded.Computer, contentDescription = null, tint = c.primary)
        Column(Modifier.weight(1f)) {
            // A blank device name falls back to its platform.
            Text(d.name.ifBlank { d.platform }, style = MaterialTheme.typography.titleSmall, color = c.ink)
            // Only other devices show a last-seen time; 0 reads "not yet".
            Text(
                if (d.thisDevice) "This computer" else "Last seen ${clock(d.lastSeen)}",
                style = MaterialTheme.typography.bodySmall,
                color = c.inkMuted,
            )
        }
        // Remove appears only for other devices, and only while sync is on here.
        if (on && !d.thisDevice) {
            QuietButton("Remove", { run { removeDevice(container, d, reload) } }, enabled = !busy.value, compact = true)
        }
    }
}

/** Runs a device action while [busy], showing its failure as [problem]. */
private fun runDeviceAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // Unlike DataScreen's launcher, `busy` is set inside the coroutine, and the `finally` resets
    // it even when the job is cancelled.
    scope.launch {
        busy.value = true
        // Each action starts by clearing the previous failure.
        problem.value = null
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure without a message gets the generic retry text.
            problem.value = e.message ?: "Something went wrong. Try again."
        } finally {
            busy.value = false
        }
    }
}

/** "Synced · last synced Today 14:05 · 3 waiting". */
private fun statusLine(label: String, lastSyncAt: Long, waiting: Int): String =
    listOfNotNull(
        label,
        lastSyncAt.takeIf { it > 0 }?.let { "last synced ${clock(it)}" },
        waiting.takeIf { it > 0 }?.let { "$it waiting" },
    ).joinToString(" · ")

/** A day and time such as "Today 14:05"; "not yet" for 0. */
private fun clock(millis: Long): String = if (millis <= 0) "not yet" else dayAndTime(millis, " ")
