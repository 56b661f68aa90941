/*
 * Renders a card counting how often each energy level was recorded, with one distribution row per
 * level measured against a total that the caller passes in.
 */
package com.beltenix.pads.ui.trends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.beltenix.pads.domain.Energy
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.theme.PadsColors

internal class EnergyItem(
    private val colors: PadsColors,
    private val state: TrendsState,
    private val energyTotal: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        PadsCard {
            Text("Energy", style = MaterialTheme.typography.titleLarge, color = colors.ink)
            // Levels always appear in good, medium, low order. A level missing from energyCounts
            // is drawn with a count of 0, and every row gets the same energyTotal.
            listOf(Energy.GOOD, Energy.MEDIUM, Energy.LOW).forEach { e ->
                DistRow(e.label, state.mood.energyCounts[e] ?: 0, energyTotal, colors.sky)
            }
            Text("Shown separately from mood.", style = MaterialTheme.typography.bodySmall, color = colors.inkMuted)
        }
    }
}
