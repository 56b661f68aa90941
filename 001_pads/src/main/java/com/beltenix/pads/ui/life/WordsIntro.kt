/*
 * Draws the fixed intro sentence of the words screen in large body type, using the muted ink
 * colour of the given palette.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.beltenix.pads.ui.theme.PadsColors

/** Intro line of the words screen. */
internal class WordsIntro(private val c: PadsColors) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The two literals join into one sentence, and the space before "that" ends the first one.
        Text(
            "Advice, a line from a book, or something a friend said " +
                "that you want to remember.",
            style = MaterialTheme.typography.bodyLarge,
            color = c.inkMuted,
        )
    }
}
