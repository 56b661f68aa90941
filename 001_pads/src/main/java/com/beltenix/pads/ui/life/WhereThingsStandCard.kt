/*
 * Shows an area's newest note with its day, or a short invitation when there are none. A button
 * writes or updates a note, and a second button opens the older notes when more than one exists.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.beltenix.pads.data.db.AreaNoteEntity
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.components.QuietButton
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space

/** The newest note on the area with its date (the notes come newest first), or an invitation. */
@Composable
internal fun WhereThingsStandCard(notes: List<AreaNoteEntity>, onWrite: () -> Unit, onShowNotes: () -> Unit) {
    val c = PadsTheme.colors
    // Takes the first entry as the newest, so callers must pass notes newest first. An empty list
    // gives null, which selects the invitation text and the "Write a note" label.
    val newest = notes.firstOrNull()
    PadsCard(padding = Space.s4) {
        Text("Where things stand", style = MaterialTheme.typography.titleLarge, color = c.ink)
        if (newest == null) {
            Text(
                "A few honest lines on how this area is going. Only you see them.",
                style = MaterialTheme.typography.bodyMedium,
                color = c.inkMuted,
            )
        } else {
            // The note's creation time is reduced to its local day before being turned into a
            // short label.
            Text(
                LocalDays.shortLabel(LocalDays.dayOf(newest.createdAt)),
                style = MaterialTheme.typography.labelMedium,
                color = c.inkMuted,
            )
            Text(newest.text, style = MaterialTheme.typography.bodyLarge, color = c.ink)
        }
        Row {
            QuietButton(if (newest == null) "Write a note" else "Update", onWrite)
            // This appears only past one note and counts every note except the newest. Three notes
            // give "2 earlier notes"; two give "1 earlier note".
            if (notes.size > 1) QuietButton(earlier(notes.size - 1, "note"), onShowNotes)
        }
    }
}

/** "1 earlier note", "3 earlier notes". */
internal fun earlier(n: Int, word: String) = "$n earlier $word" + if (n == 1) "" else "s"
