/*
 * Adds a habits heading and one distribution row per habit to an enclosing column. It draws no
 * card of its own, so the caller supplies the container.
 */
package com.beltenix.pads.ui.trends

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.beltenix.pads.ui.theme.PadsColors

internal class HabitsCardContent(private val colors: PadsColors, private val state: TrendsState) {
    @Composable
    fun ColumnScope.Content() {
        Text("Habits", style = MaterialTheme.typography.titleLarge, color = colors.ink)
        // Rows follow state.habits order and pass done and of, plus a trailing true flag that the
        // mood and energy rows omit.
        state.habits.forEach { h -> DistRow(h.name, h.done, h.of, colors.primary, true) }
    }
}
