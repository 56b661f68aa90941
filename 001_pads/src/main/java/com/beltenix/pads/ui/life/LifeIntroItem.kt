/*
 * Supplies a lazy-list item that shows one fixed introductory line in the palette's muted ink
 * colour.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.beltenix.pads.ui.theme.PadsColors
import com.beltenix.pads.ui.theme.Space

class LifeIntroItem(private val c: PadsColors) {
    /**
     * As a LazyItemScope extension, this can only be called inside an item block of a lazy list.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "Five areas of life. Small, kind steps in each, at your own pace.",
            style = MaterialTheme.typography.bodyLarge,
            color = c.inkMuted,
            modifier = Modifier.padding(bottom = Space.s2),
        )
    }
}
