/*
 * Draws a fixed intro paragraph as one lazy-list item, in the muted ink colour from the supplied
 * palette.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.beltenix.pads.ui.theme.PadsColors

/** Intro text at the top of the reviews list. */
internal class ReviewsIntroItem(
    private val c: PadsColors,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only the colour comes from c; the type style follows the Material theme.
        Text("Every few months, if you'd like: what went well, what you learned, what to carry forward and what to set down. There is no score.",
            color = c.inkMuted, style = MaterialTheme.typography.bodyLarge)
    }
}
