/*
 * Lists the saved anchors and lets one be added or edited inline, using a single text state shared
 * by whichever editor is open. Tapping a row or Add sets adding, editing and text together, so
 * only one editor shows at a time. Save and Delete run on the screen's coroutine scope through
 * AnchorSaveTask and AnchorDeleteTask, which receive those same state holders.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.beltenix.pads.data.db.AnchorEntity
import com.beltenix.pads.domain.ToolLimits
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.ChoiceRow
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.components.SecondaryButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.launch

/** Up to four anchors; Home offers them as suggestions for today's three. */
@Composable
fun AnchorsScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    // The flow is remembered so recomposition does not restart collection. Until it first emits,
    // the list is empty.
    val anchors = remember { container.tools.anchors }.collectAsState(emptyList())
    val adding = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<AnchorEntity?>(null) }
    // Save hands over editing.value, which is null while adding, together with the text, adding
    // and editing states.
    val save = { scope.launch { AnchorSaveTask(editing.value, container, actions, text, adding, editing)() } }
    val cancel = {
        adding.value = false
        editing.value = null
    }
    ScreenFrame("Anchors", actions.back) {
        item {
            Text(
                "Up to ${ToolLimits.ANCHORS} steady things you come back to, like a walk or a call home. " +
                    "Home offers them when you pick today's three.",
                style = MaterialTheme.typography.bodyLarge,
                color = c.inkMuted,
            )
        }
        item {
            PadsCard(padding = Space.s4) {
                // At most ToolLimits.ANCHORS rows are drawn. The anchor equal to editing.value,
                // compared with ==, is replaced in place by its editor.
                anchors.value.take(ToolLimits.ANCHORS).forEach { a ->
                    if (editing.value == a) {
                        AnchorEditor(text, { save() }, cancel) { scope.launch { AnchorDeleteTask(container, a, editing)() } }
                    } else {
                        // Opening an edit closes any add editor and loads the anchor's text into
                        // the shared field.
                        ChoiceRow(a.text, {
                            adding.value = false
                            editing.value = a
                            text.value = a.text
                        })
                    }
                }
                if (adding.value) {
                    AnchorEditor(text, { save() }, cancel, null)
                } else {
                    // Starting an add clears any edit and empties the shared field, so no old text
                    // carries over.
                    SecondaryButton("Add an anchor", {
                        editing.value = null
                        text.value = ""
                        adding.value = true
                    }, leading = Icons.Rounded.Add)
                }
            }
        }
    }
}

/**
 * The editor is the field plus its buttons. Save is disabled while the text is blank, and Delete
 * shows only when onDelete is given, which happens for an existing anchor.
 */
@Composable
private fun AnchorEditor(text: MutableState<String>, onSave: () -> Unit, onCancel: () -> Unit, onDelete: (() -> Unit)?) {
    PadsField(text, "Anchor", singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
        PrimaryButton("Save", onSave, enabled = text.value.isNotBlank())
        if (onDelete != null) QuietButton("Delete", onDelete)
        QuietButton("Cancel", onCancel)
    }
}
