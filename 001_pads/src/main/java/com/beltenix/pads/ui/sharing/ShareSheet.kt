/*
 * Lets an item screen share that item with the user's mentor and then manage the share.
 * ShareButton appears only when the status has a mentor and opens ShareSheet; the sheet reads the
 * item's existing share and its comments in an effect keyed on a reload counter. Which controls
 * show depends on two things: whether a share exists, and whether the mentor's status is "active".
 * All of the sheet's actions run through runBusy with one busy flag, so while one is running the
 * others are off, and failures come back through the toast it was given.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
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
import com.beltenix.pads.data.db.ShareEntity
import com.beltenix.pads.data.sharing.SharePermission
import com.beltenix.pads.data.sharing.ShareType
import com.beltenix.pads.data.sharing.SharedComment
import com.beltenix.pads.data.sharing.label
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/**
 * The item screens' way into sharing: shown only while there is a mentor, it opens the
 * [ShareSheet] for this item.
 */
@Composable
fun ShareButton(type: ShareType, itemId: Long, name: String, toast: (String) -> Unit) {
    val status by appContainer().sharing.status.collectAsState()
    // With no mentor the button is not drawn at all.
    val mentor = status.myMentor ?: return
    val open = remember { mutableStateOf(false) }
    SecondaryButton("Share with ${mentor.otherName.ifBlank { "your mentor" }}", { open.value = true }, leading = Icons.Rounded.Share)
    // The sheet is composed only while open; its dismiss closes it.
    if (open.value) ShareSheet(type, itemId, name, toast) { open.value = false }
}

/**
 * Shares one item with the mentor, or changes or stops its share: what they may do with it, where
 * it stands, and their comments with a reply.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShareSheet(type: ShareType, itemId: Long, name: String, toast: (String) -> Unit, onDismiss: () -> Unit) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    val status by container.sharing.status.collectAsState()
    val syncing by container.sharing.syncing.collectAsState()
    val share = remember { mutableStateOf<ShareEntity?>(null) }
    // New shares start at COMMENT; an existing share's saved permission replaces it on load.
    val permission = remember { mutableStateOf(SharePermission.COMMENT) }
    val comments = remember { mutableStateOf<List<SharedComment>>(emptyList()) }
    val reply = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    // Runs when the sheet opens and again after each reload bump, re-reading the share, its
    // permission and comments.
    LaunchedEffect(reload.intValue) {
        val s = container.sharing.shareOf(type, itemId)
        share.value = s
        if (s != null) {
            permission.value = SharePermission.from(s.permission)
            // A failed comment read keeps the comments already shown.
            comments.value = runCatching { container.sharing.commentsOn(s) }.getOrDefault(comments.value)
        }
    }
    val mentor = status.myMentor
    // A missing mentor or blank name reads "your mentor".
    val who = mentor?.otherName?.ifBlank { null } ?: "your mentor"
    PadsSheet("Share \"$name\"", onDismiss) {
        val s = share.value
        // Any status other than "active", including no mentor, gets the explanation instead of the
        // permission chips; only "paused" gets the resume hint.
        if (mentor?.status != "active") {
            Text(
                if (mentor?.status == "paused") "Sharing with $who is paused. Resume it in People."
                else "Sharing needs a mentor who has confirmed. Set one up in People.",
                style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
            )
        } else {
            Text(
                "${type.label}: only $who can read it. It's encrypted on this computer before it leaves.",
                style = MaterialTheme.typography.bodyMedium, color = c.inkMuted,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // A tap changes only the local choice; it is sent only by Share or Save.
                SharePermission.entries.forEach { p -> PadsChip(p.label, permission.value == p, { permission.value = p }) }
            }
        }
        // Offered only to an active mentor when the item is not shared yet; the sheet closes only
        // after shareItem returns, so a failure leaves it open with a toast.
        if (mentor?.status == "active" && s == null) {
            PrimaryButton("Share with $who", {
                scope.runBusy(busy, toast) {
                    shareItem(container, type, itemId, toast, who, permission)
                    onDismiss()
                }
            }, enabled = !busy.value)
        }
        if (s != null) {
            Text(
                listOf("Shared", s.label(syncing).text, s.problem).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.labelLarge, color = c.inkMuted,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Save needs an active mentor, but Stop sharing stays available while paused.
                if (mentor?.status == "active") {
                    PrimaryButton("Save", {
                        scope.runBusy(busy, toast) {
                            shareSheetSave(container, type, itemId, toast, permission)
                            // The reload re-reads the stored share, so the chips show what was
                            // saved.
                            reload.intValue++
                        }
                    }, enabled = !busy.value)
                }
                SecondaryButton("Stop sharing", {
                    scope.runBusy(busy, toast) { unshareItem(container, s, toast, who, onDismiss) }
                }, enabled = !busy.value)
            }
            SharedComments(comments.value, who)
            PadsField(reply, "Reply to $who")
            // Enabled only while idle and with a non-blank reply.
            SecondaryButton("Send reply", {
                scope.runBusy(busy, toast) { addShareComment(container, s, reply, comments) }
            }, enabled = !busy.value && reply.value.isNotBlank())
        }
    }
}

/** An item's comments, oldest first: "You" or [who], the day, then the text. */
@Composable
internal fun SharedComments(comments: List<SharedComment>, who: String) {
    val c = PadsTheme.colors
    comments.forEach { cm ->
        Column {
            // Own comments read "You"; the mentor's carry the given name.
            Text("${if (cm.mine) "You" else who} · ${day(cm.at)}", style = MaterialTheme.typography.labelMedium, color = c.inkMuted)
            Text(cm.text, style = MaterialTheme.typography.bodyMedium, color = c.ink)
        }
    }
}
