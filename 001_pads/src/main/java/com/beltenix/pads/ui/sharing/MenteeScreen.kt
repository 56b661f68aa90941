/*
 * Shows a mentor what one mentee shares, with the tie found by id in the repository's status flow.
 * A keyed effect fetches the received items only while the tie is "active". The reload counter
 * reruns that fetch after a key confirmation or when the change stream reports shared items or
 * comments, and the same counter is handed to each ReceivedCard so its comments refetch too. The
 * file viewer and the suggestion sheet are drawn after the list from two state holders that the
 * cards and buttons set. SafetyCodesBlock, also used by MentorSection, reads one code from the
 * repository and the other from the status flow.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.beltenix.pads.data.sharing.GoalSuggestion
import com.beltenix.pads.data.sharing.Mentorship
import com.beltenix.pads.data.sharing.Received
import com.beltenix.pads.data.sharing.ReceivedItem
import com.beltenix.pads.data.sharing.SharePermission
import com.beltenix.pads.data.sharing.SharedComment
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.settings.KeepOffScreenshots
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/**
 * What one mentee shares, for their mentor: each item with its comments, files opened in a
 * viewer, the way to suggest a goal or to talk, and both safety codes. Kept out of screenshots.
 */
@Composable
fun MenteeScreen(id: String, actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    val status by container.sharing.status.collectAsState()
    // Keyed by id, so another mentee starts with no items and no error; the four holders below are
    // not keyed.
    val received = remember(id) { mutableStateOf<Received?>(null) }
    val problem = remember(id) { mutableStateOf<String?>(null) }
    val viewing = remember { mutableStateOf<ReceivedItem?>(null) }
    val suggesting = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    val m = status.mentorships.firstOrNull { it.id == id }
    // Called before any early return, so it applies whatever state the tie is in.
    KeepOffScreenshots()
    // Keyed on the status string, so resuming a paused tie refetches; a non-active status returns
    // early and leaves received untouched.
    LaunchedEffect(id, m?.status, reload.intValue) {
        val tie = m?.takeIf { it.status == "active" } ?: return@LaunchedEffect
        runCatching { container.sharing.receivedFrom(tie) }
            .onSuccess { received.value = it; problem.value = null }
            .onFailure { problem.value = explain(it) }
    }
    LaunchedEffect(id) {
        // Both "shared_items" and "comments" events bump reload; other events are ignored.
        container.sharingChanged.collect { if (it == "shared_items" || it == "comments") reload.intValue++ }
    }

    val name = m?.otherName?.ifBlank { null } ?: "Someone"
    ScreenFrame(name, actions.back) {
        if (m == null) {
            item { PadsCard { Text("This mentorship isn't here any more.", style = MaterialTheme.typography.bodyLarge, color = c.ink) } }
            return@ScreenFrame
        }
        item {
            PadsCard(padding = Space.s4) {
                // Any status other than "active" or "paused" shows the waiting line.
                Text(
                    when (m.status) {
                        "active" -> "$name chooses what you see here, one item at a time."
                        "paused" -> "$name has paused sharing. Nothing shows until they resume."
                        else -> "Waiting for $name to confirm."
                    },
                    style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    SecondaryButton("Messages", { actions.navigate(SharingRoutes.chat(m.id)) })
                    if (m.status == "active") SecondaryButton("Suggest a goal", { suggesting.value = true })
                }
                SafetyCodesBlock(m, name)
                // keyChanged holds the ids of ties whose key changed; the warning and button stay
                // while this id is in it, and after confirmKey the reload bump refetches the
                // items.
                if (m.id in status.keyChanged) {
                    Text(
                        "$name's security key changed, as it does on a new phone. Check their code with them.",
                        style = MaterialTheme.typography.bodyMedium, color = c.danger,
                    )
                    PrimaryButton("They match", {
                        scope.runBusy(busy, actions) {
                            container.sharing.confirmKey(m)
                            reload.intValue++
                        }
                    }, enabled = !busy.value)
                }
            }
        }
        problem.value?.let { p -> item { Text(p, style = MaterialTheme.typography.bodyMedium, color = c.danger) } }
        val r = received.value
        // Both checks are needed: items loaded while the tie was active stay in received after a
        // pause but are hidden here.
        if (m.status == "active" && r != null) {
            if (r.unverified > 0) {
                item {
                    Text(
                        "${r.unverified} shared ${if (r.unverified == 1) "item" else "items"} couldn't be checked, so ${if (r.unverified == 1) "it isn't" else "they aren't"} shown.",
                        style = MaterialTheme.typography.bodySmall, color = c.inkMuted,
                    )
                }
            }
            // Shown only after a load came back empty; before the first load r is null and nothing
            // shows.
            if (r.items.isEmpty()) {
                item { Text("Nothing shared yet.", style = MaterialTheme.typography.bodyLarge, color = c.inkMuted) }
            }
            // The counter becomes the card's third effect key; tapping Open stores this item in
            // viewing.
            r.items.forEach { i -> item { ReceivedCard(i, name, actions, reload.intValue) { viewing.value = i } } }
        }
    }

    // Drawn outside ScreenFrame so the viewer sits over the list; closing it clears viewing.
    viewing.value?.let { SharedFileViewer(it) { viewing.value = null } }
    // The m check matters because the tie can vanish from status while the sheet is open.
    if (suggesting.value && m != null) SuggestSheet(m, actions) { suggesting.value = false }
}

/** One shared item as its author sent it, the days it covers, and its comments. */
@Composable
private fun ReceivedCard(item: ReceivedItem, who: String, actions: AppActions, reload: Int, onOpen: () -> Unit) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    // Comments and the reply draft are keyed by remoteId, so a card showing a different item
    // starts empty; busy belongs to each card.
    val comments = remember(item.remoteId) { mutableStateOf<List<SharedComment>>(emptyList()) }
    val reply = remember(item.remoteId) { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // A new comment changes neither the id nor updatedAt, so each reload of the screen fetches again.
    LaunchedEffect(item.remoteId, item.updatedAt, reload) {
        // On failure getOrDefault keeps the comments already shown instead of blanking them; the
        // first value is an empty list.
        comments.value = runCatching { container.sharing.comments(item.remoteId, item.key) }.getOrDefault(comments.value)
    }
    val content = item.content
    PadsCard(padding = Space.s4) {
        // Blank parts are dropped before joining, so an empty area gives "<type label> · Updated
        // <day>".
        Text(
            listOf(content.type.label, content.area, "Updated ${day(item.updatedAt)}").filter { it.isNotBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.labelMedium, color = c.inkMuted,
        )
        Text(content.title, style = MaterialTheme.typography.titleMedium, color = c.ink)
        content.lines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium, color = c.ink) }
        if (content.days.isNotEmpty()) {
            // "DONE" maps to primary, "SKIPPED" to sand and any other value to surfaceSunken, so
            // ["DONE", "x", "SKIPPED"] gives primary, sunken, sand.
            DayStrip(content.days.map { if (it == "DONE") c.primary else if (it == "SKIPPED") c.sand else c.surfaceSunken })
        }
        // A mood string that Mood.from doesn't recognise shows as a sunken dot.
        if (content.moods.isNotEmpty()) DayStrip(content.moods.map { Mood.from(it)?.let(c::mood) ?: c.surfaceSunken })
        if (!item.signed) {
            Text("This wasn't signed by $who, so PADS can't vouch that it's from them.", style = MaterialTheme.typography.bodySmall, color = c.danger)
        }
        // Only items carrying a file can be opened; onOpen is how the parent learns which one.
        if (content.file != null) SecondaryButton("Open", onOpen)
        SharedComments(comments.value, who)
        // The reply box shows only when the item allows comments.
        if (item.permission == SharePermission.COMMENT) {
            PadsField(reply, "Comment")
            SecondaryButton("Send comment", {
                scope.runBusy(busy, actions) {
                    // The reply is cleared and the comments refetched only after addComment
                    // returns; if it throws, the draft stays.
                    container.sharing.addComment(item.remoteId, item.key, reply.value)
                    reply.value = ""
                    comments.value = container.sharing.comments(item.remoteId, item.key)
                }
            }, enabled = !busy.value && reply.value.isNotBlank())
        }
    }
}

/** One dot a day, oldest first, in the colour of what the day held. */
@Composable
private fun DayStrip(days: List<Color>) {
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s1)) {
        // Each colour becomes one dot of size Space.s3, in list order.
        days.forEach { Box(Modifier.size(Space.s3).clip(CircleShape).background(it)) }
    }
}

/** A goal to suggest to the mentee; they choose whether to add it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SuggestSheet(m: Mentorship, actions: AppActions, onDismiss: () -> Unit) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val why = remember { mutableStateOf("") }
    // Starts on the first LifeArea entry; the chips below select one area at a time.
    val area = remember { mutableStateOf(LifeArea.entries.first()) }
    val busy = remember { mutableStateOf(false) }
    val name = m.otherName.ifBlank { "them" }
    PadsSheet("Suggest a goal to $name", onDismiss) {
        Text("It arrives as a suggestion. They decide whether to add it.", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
        PadsField(title, "Goal", singleLine = true)
        PadsField(why, "Why it might help")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            LifeArea.entries.forEach { a -> PadsChip(a.title, area.value == a, { area.value = a }) }
        }
        // A blank title keeps Send disabled.
        PrimaryButton("Send", {
            scope.runBusy(busy, actions) {
                // Title and reason are trimmed and the area goes by its enum name; the toast and
                // the closing happen only once suggestGoal returns.
                container.sharing.suggestGoal(m, GoalSuggestion(title.value.trim(), why.value.trim(), area.value.name))
                actions.toast("Suggested to $name")
                onDismiss()
            }
        }, enabled = !busy.value && title.value.isNotBlank())
    }
}

/** Both safety codes of a tie, theirs and yours, for the two to compare crosswise. */
@Composable
internal fun SafetyCodesBlock(m: Mentorship, name: String) {
    val c = PadsTheme.colors
    val container = appContainer()
    // Collected here too, so your own code appears as soon as status carries it.
    val status by container.sharing.status.collectAsState()
    Text("Safety codes", style = MaterialTheme.typography.titleSmall, color = c.ink)
    // A null code from either source shows as "not set up yet".
    Text("$name: ${container.sharing.safetyCodeOf(m) ?: "not set up yet"}", style = MaterialTheme.typography.bodyMedium, color = c.ink)
    Text("Yours: ${status.mySafetyCode ?: "not set up yet"}", style = MaterialTheme.typography.bodyMedium, color = c.ink)
    Text(
        "When these match what $name sees, only the two of you can read what passes between you.",
        style = MaterialTheme.typography.bodySmall, color = c.inkMuted,
    )
}
