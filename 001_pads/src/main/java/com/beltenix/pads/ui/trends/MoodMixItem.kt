/*
 * Renders the mood mix card, with a stacked distribution bar, one row per mood and a footnote
 * giving check-in coverage for the selected period.
 */
package com.beltenix.pads.ui.trends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.TrendPeriod
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.home.MoodDistributionBar
import com.beltenix.pads.ui.theme.PadsColors

internal class MoodMixItem(
    private val colors: PadsColors,
    private val state: TrendsState,
    private val periodState: State<TrendPeriod>,
) {
    @Composable
    fun LazyItemScope.Content() {
        PadsCard {
            Text("Mood mix", style = MaterialTheme.typography.titleLarge, color = colors.ink)
            MoodDistributionBar(state.mood, 14)
            // Every Mood entry gets a row, including moods never logged (count 0). The rows take
            // checkInDays as their total, not the period's day count.
            Mood.entries.forEach { m ->
                DistRow(m.label, state.mood.counts[m] ?: 0, state.mood.checkInDays, colors.mood(m))
            }
            // For example, 12 check-ins over a 30-day period reads "Checked in 12 of 30 days".
            // Reading periodState here recomposes the text when the period changes.
            Text("Checked in ${state.mood.checkInDays} of ${periodState.value.days} days", style = MaterialTheme.typography.bodySmall, color = colors.inkMuted)
        }
    }
}
