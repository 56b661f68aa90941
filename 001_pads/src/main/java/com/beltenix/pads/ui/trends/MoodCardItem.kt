/*
 * Renders the mood chart card based on the selected period's length. Periods of 30 days or fewer
 * get a per-day chart, longer ones a bucketed chart, and the title and caption switch to match.
 */
package com.beltenix.pads.ui.trends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.beltenix.pads.domain.TrendPeriod
import com.beltenix.pads.ui.components.PadsCard
import com.beltenix.pads.ui.theme.PadsColors

internal class MoodCardItem(
    private val colors: PadsColors,
    private val state: TrendsState,
    private val periodState: State<TrendPeriod>,
) {
    @Composable
    fun LazyItemScope.Content() {
        PadsCard {
            // The same 30-day threshold appears in the title, chart choice and caption, so all
            // three must change together or the text will not describe the chart shown.
            Text(if (periodState.value.days <= 30) "Mood each day" else "Mood mix over time", style = MaterialTheme.typography.titleLarge, color = colors.ink)
            if (periodState.value.days <= 30) DailyChart(state.mood) else BucketChart(state.mood)
            Text(
                if (periodState.value.days <= 30) "Gaps are days you didn't check in. That's fine."
                else "Each bar is a " + (if (periodState.value == TrendPeriod.QUARTER) "week" else "month") + ". Unfilled space is days without a check-in.",
                style = MaterialTheme.typography.bodySmall, color = colors.inkMuted
            )
        }
    }
}
