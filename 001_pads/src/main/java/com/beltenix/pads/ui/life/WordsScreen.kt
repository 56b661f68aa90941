/*
 * Lists kept words from the tools store, optionally narrowed to one life area, and opens a single
 * sheet to add a new entry or to correct or delete a tapped one. The screen holds three pieces of
 * state: the area filter, an adding flag and the entry being edited. The sheet shows while either
 * of the last two is set, and its dismiss callback clears both. The sheet keeps its own field
 * state keyed on the entry and saves or deletes in the screen's coroutine scope.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.WordsEntity
import com.beltenix.pads.domain.LifeArea
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.appContainer
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.PadsChip
import com.beltenix.pads.ui.components.PadsField
import com.beltenix.pads.ui.components.PadsSheet
import com.beltenix.pads.ui.components.PrimaryButton
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.components.ScreenFrame
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Words worth keeping, filtered by life area; a tap corrects or deletes one. */
@Composable
fun WordsScreen(actions: AppActions) {
    val c = PadsTheme.colors
    val container = appContainer()
    val scope = rememberCoroutineScope()
    // The flow is remembered so that recomposition keeps collecting the same flow. The list is
    // empty until the first emission.
    val words = remember { container.tools.words }.collectAsState(emptyList())
    // Null means no filter, so inArea returns the whole list.
    val filter = remember { mutableStateOf<LifeArea?>(null) }
    val adding = remember { mutableStateOf(false) }
    // When non-null, the sheet opens prefilled with this entry. When it is null and adding is
    // true, the sheet opens blank.
    val editing = remember { mutableStateOf<WordsEntity?>(null) }
    ScreenFrame("Words to keep", actions.back) {
        item { WordsIntro(c)(this) }
        item { WordsFilters(filter)(this) }
        item { PrimaryButton("Keep some words", { adding.value = true }, Modifier.fillMaxWidth(), icon = Icons.Rounded.Add) }
        // Keying by id keeps each card tied to its entry when the filter changes or entries are
        // added and removed.
        items(words.value.inArea(filter.value), key = { it.id }) { w ->
            PadsCard(Modifier.clip(MaterialTheme.shapes.medium).clickable { editing.value = w }, padding = Space.s4) {
                Text(w.text, style = MaterialTheme.typography.bodyLarge, color = c.ink)
                // The source line is drawn only when a source was given.
                if (w.source.isNotBlank()) Text("— ${w.source}", style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
                // The area label appears only when the stored area resolves to a LifeArea.
                LifeArea.fromOrNull(w.area)?.let { Text(it.title, style = MaterialTheme.typography.labelMedium, color = c.inkMuted) }
            }
        }
    }
    // Both ways of opening share one sheet. Dismissing resets both flags, so a later "Keep some
    // words" tap never reopens the last edited entry.
    if (adding.value || editing.value != null) {
        WordsSheet(container, scope, editing.value, actions.toast) {
            adding.value = false
            editing.value = null
        }
    }
}

/** The words shown under [filter]: all of them when it is null. */
internal fun List<WordsEntity>.inArea(filter: LifeArea?): List<WordsEntity> =
    if (filter == null) this else filter { LifeArea.fromOrNull(it.area) == filter }

/**
 * Sheet for one entry: a new one when existing is null, otherwise the given entry. It collects the
 * text, an optional source and at most one area.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WordsSheet(
    container: AppContainer,
    scope: CoroutineScope,
    existing: WordsEntity?,
    toast: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = PadsTheme.colors
    // Keying on existing resets the fields whenever the sheet is shown for a different entry. A
    // new entry starts with empty text and source.
    val text = remember(existing) { mutableStateOf(existing?.text.orEmpty()) }
    val source = remember(existing) { mutableStateOf(existing?.source.orEmpty()) }
    // A null area means the words belong to no area.
    val area = remember(existing) { mutableStateOf(LifeArea.fromOrNull(existing?.area)) }
    PadsSheet(if (existing == null) "Keep some words" else "Edit words", onDismiss) {
        PadsField(text, "The words")
        PadsField(source, "Who said it, or where it's from", singleLine = true)
        Text("Area", style = MaterialTheme.typography.labelLarge, color = c.inkMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            // Tapping the selected chip clears the area back to null. Tapping another chip
            // replaces it, so at most one area is ever chosen.
            LifeArea.entries.forEach { a ->
                PadsChip(a.title, area.value == a, { area.value = if (area.value == a) null else a })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            PrimaryButton("Save", {
                // The dismiss and the "Saved privately" toast run only after saveWords has
                // returned. Only the text has to be non-blank; the source and area may be empty.
                scope.launch {
                    container.tools.saveWords(existing, text.value, source.value, area.value)
                    onDismiss()
                    toast("Saved privately")
                }
            }, enabled = text.value.isNotBlank())
            if (existing != null) {
                // Delete is offered only for an entry that already exists.
                QuietButton("Delete", { scope.launch { deleteWordsThenDismiss(container, existing, onDismiss, toast) } })
            }
        }
    }
}
