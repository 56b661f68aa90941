/*
 * Renders one note request inside a card: a label with the sender and the day, the request text, a
 * hint on how to reply, and a button to mark it seen. The button's handler comes from
 * markSeenAction, built from the scope, the note, the container and the shared requests list
 * state.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Note
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.theme.PadsColors
import kotlinx.coroutines.CoroutineScope

internal class NoteRequestContent(
    private val who: String,
    private val n: Note,
    private val c: PadsColors,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val requests: MutableState<List<Note>>,
) {
    @Composable
    operator fun invoke(padsCard: ColumnScope) {
        Text("$who · ${day(n.at)}", color = c.inkMuted, style = MaterialTheme.typography.labelMedium)
        // A note with no request shows an empty line rather than failing.
        Text(n.request?.text ?: "", color = c.ink, style = MaterialTheme.typography.bodyLarge)
        Text(
            "Reply in your usual way: a message or a call.",
            color = c.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        QuietButton(
            "Mark as seen",
            remember(scope, container, n) { markSeenAction(scope, n, container, requests) },
            compact = true,
        )
    }
}
