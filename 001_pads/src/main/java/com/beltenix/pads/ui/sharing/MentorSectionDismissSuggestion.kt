package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Note

/** Marks a mentor's suggestion as dismissed and drops it from the list. */
internal suspend fun dismissSuggestion(container: AppContainer, note: Note, notes: MutableState<List<Note>>) {
    container.sharing.markNote(note, "dismissed")
    // Runs only after markNote returns; minus removes the first element equal to note.
    notes.value = notes.value - note
}
