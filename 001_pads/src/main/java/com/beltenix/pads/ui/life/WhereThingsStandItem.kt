/*
 * Builds the "where things stand" card from the area's notes list. Writing a note and viewing all
 * notes are requested only by setting two shared boolean flags to true.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.beltenix.pads.data.db.AreaNoteEntity

/** Where things stand — card over the area's notes. */
internal class WhereThingsStandItem(
    private val notes: State<List<AreaNoteEntity>>,
    private val writingNote: MutableState<Boolean>,
    private val showNotes: MutableState<Boolean>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading notes.value subscribes this item to the list, so the card recomposes whenever
        // the notes change.
        notes.value.let { noteList ->
            val onWrite =
                remember { { writingNote.value = true } }
            val onShowNotes =
                remember { { showNotes.value = true } }
            WhereThingsStandCard(
                notes = noteList,
                onWrite = onWrite,
                onShowNotes = onShowNotes,
            )
        }
    }

}
