package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Note

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns at once; the list changes only after markNote finishes or throws.
 */
private fun markNoteDone(
    scope: CoroutineScope,
    note: Note,
    container: AppContainer,
    requests: MutableState<List<Note>>,
) {
    scope.launch {
        // The note leaves the list even if marking it fails.
        runCatching { container.sharing.markNote(note, "done") }
        // Only the first entry equal to note is removed; a duplicate stays listed.
        requests.value = requests.value - note
    }
}

/** The "Mark as seen" action of a request card: marks [note] done and takes it off [requests]. */
internal fun markSeenAction(
    scope: CoroutineScope,
    note: Note,
    container: AppContainer,
    requests: MutableState<List<Note>>,
): () -> Unit = { markNoteDone(scope, note, container, requests) }
