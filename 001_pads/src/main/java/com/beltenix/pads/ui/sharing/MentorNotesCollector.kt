/*
 * Collects table names from a flow. A "mentor_notes" name reloads the inbox into Compose state,
 * and every emitted name clears the sharing unseen marker in settings.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Note
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class MentorNotesCollector(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val notes: MutableState<List<Note>>,
) : FlowCollector<String> {
    override suspend fun emit(table: String) {
        if (table == "mentor_notes") {
            // Keep the current notes if the inbox could not be loaded
            notes.value = runCatching { container.sharing.inbox() }.getOrDefault(notes.value)
        }
        // Runs for any table name, not only mentor_notes, and only after any reload attempt has
        // finished.
        container.settings.clearSharingUnseen()
    }
}
