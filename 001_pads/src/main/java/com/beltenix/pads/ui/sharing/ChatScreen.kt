/*
 * Shows the message thread of one mentorship and lets this side send or unsend. The tie is found
 * by id in the repository's status flow. A keyed effect then loads the thread and the retention
 * days, and a counter in reload reruns that load after a send, an unsend or a "messages" change
 * event. A failed load sets the red problem line through explain while the last loaded thread
 * stays on screen. sendChat does the send and clears the draft only after it returns.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.ChatThread
import com.beltenix.pads.data.sharing.Mentorship
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/**
 * The conversation of one mentorship, oldest first: what each side wrote, whether the other has
 * read it, unsending your own, and how long the server keeps it.
 */
@Composable
fun ChatScreen(id: String, actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    val status by container.sharing.status.collectAsState()
    // These four are keyed by id, so opening a different chat starts with no thread, no retention,
    // no error and an empty draft.
    val thread = remember(id) { mutableStateOf<ChatThread?>(null) }
    val keepDays = remember(id) { mutableStateOf<Int?>(null) }
    val problem = remember(id) { mutableStateOf<String?>(null) }
    val text = remember(id) { mutableStateOf("") }
    // Not keyed by id, so the busy flag and the reload count carry over if the same composition is
    // shown for another chat.
    val busy = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    val m = status.mentorships.firstOrNull { it.id == id }
    // Keyed on m != null rather than on m itself, so a new Mentorship object for the same tie does
    // not refetch; each bump of reload, say from 2 to 3 after a send, cancels and restarts the
    // load.
    LaunchedEffect(id, m != null, reload.intValue) {
        // While the tie is missing nothing loads; when it appears the m != null key flips to true
        // and the effect runs again.
        val tie = m ?: return@LaunchedEffect
        runCatching { container.sharing.conversation(tie) }
            .onSuccess { thread.value = it; problem.value = null }
            .onFailure { problem.value = explain(it) }
        // Any failure here becomes null without touching problem, so the header shows its second
        // wording while the thread still shows.
        keepDays.value = runCatching { container.sharing.conversationKeepDays(tie) }.getOrNull()
    }
    // Lives as long as this id is shown; only the "messages" event bumps reload, and every other
    // event name is ignored.
    LaunchedEffect(id) {
        container.sharingChanged.collect { if (it == "messages") reload.intValue++ }
    }

    val name = m?.otherName?.ifBlank { null } ?: "Messages"
    ScreenFrame(name, actions.back) {
        if (m == null) {
            item { PadsCard { Text("This mentorship isn't here any more.", style = MaterialTheme.typography.bodyLarge, color = c.ink) } }
            return@ScreenFrame
        }
        item {
            Text(
                keepDays.value?.let { "Messages are deleted after $it days." } ?: "Messages are kept until the mentorship ends.",
                style = MaterialTheme.typography.bodySmall, color = c.inkMuted,
            )
        }
        problem.value?.let { p -> item { Text(p, style = MaterialTheme.typography.bodyMedium, color = c.danger) } }
        val t = thread.value
        if (t != null) {
            if (t.more) item { Text("Older messages aren't shown.", style = MaterialTheme.typography.bodySmall, color = c.inkMuted) }
            if (t.unverified > 0) {
                item {
                    Text("${t.unverified} couldn't be checked, so they aren't shown.", style = MaterialTheme.typography.bodySmall, color = c.inkMuted)
                }
            }
            t.messages.forEach { msg ->
                item {
                    Box(Modifier.fillMaxWidth(), contentAlignment = if (msg.mine) Alignment.CenterEnd else Alignment.CenterStart) {
                        Surface(
                            shape = MaterialTheme.shapes.medium,
                            color = if (msg.mine) c.primarySoft else c.surfaceRaised,
                            contentColor = if (msg.mine) c.onPrimarySoft else c.ink,
                        ) {
                            Column(Modifier.padding(Space.s3), verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                                Text(msg.text, style = MaterialTheme.typography.bodyLarge)
                                // For an own message with readAt set this reads "<day> · Read";
                                // the other side's messages never carry Read, since the check
                                // needs mine.
                                Text(
                                    listOfNotNull(day(msg.at), if (msg.mine && msg.readAt != null) "Read" else null).joinToString(" · "),
                                    style = MaterialTheme.typography.labelSmall, color = c.inkMuted,
                                )
                                if (msg.mine) {
                                    // Only own messages can be unsent; the reload bump after the
                                    // call refetches the thread so the message leaves the list.
                                    QuietButton("Unsend", {
                                        scope.runBusy(busy, actions) {
                                            container.sharing.unsend(msg)
                                            reload.intValue++
                                        }
                                    }, compact = true)
                                }
                            }
                        }
                    }
                }
            }
        }
        item {
            PadsCard(padding = Space.s4) {
                // The draft field is usable only when status is exactly "active"; any other status
                // keeps it shown but disabled.
                OutlinedTextField(
                    text.value, { text.value = it },
                    label = { Text("Message to $name") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = m.status == "active",
                )
                if (m.status != "active") {
                    Text("You can send messages while the mentorship is active.", style = MaterialTheme.typography.bodySmall, color = c.inkMuted)
                }
                PrimaryButton("Send", {
                    scope.runBusy(busy, actions) {
                        sendChat(container, m, text)
                        reload.intValue++
                    }
                }, enabled = !busy.value && m.status == "active" && text.value.isNotBlank())
            }
        }
    }
}

/** Sends what was typed to the other side of [m]; the field is cleared once it has gone. */
internal suspend fun sendChat(container: AppContainer, m: Mentorship, text: MutableState<String>) {
    // The text is trimmed before it goes, so "  hi \n" is sent as "hi".
    container.sharing.sendMessage(m, text.value.trim())
    // Cleared only after sendMessage returns; if it throws, this line is skipped and the draft
    // stays for another try.
    text.value = ""
}
