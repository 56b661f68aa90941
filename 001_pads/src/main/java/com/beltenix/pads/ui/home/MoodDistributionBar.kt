package com.beltenix.pads.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.MoodTrend
import com.beltenix.pads.ui.theme.PadsTheme

/**
 * The period's moods as one bar [height] dp tall: each mood takes its share of the check-in days,
 * in its own colour. With no check-ins only the empty track shows.
 */
@Composable
fun MoodDistributionBar(trend: MoodTrend, height: Int) {
    val colors = PadsTheme.colors
    Row(
        Modifier.fillMaxWidth().height(height.dp).clip(MaterialTheme.shapes.small).background(colors.surfaceSunken),
    ) {
        if (trend.checkInDays > 0) Mood.entries.forEach { m ->
            val n = trend.counts[m] ?: 0
            if (n > 0) Box(Modifier.weight(n.toFloat() / trend.checkInDays).fillMaxHeight().background(colors.mood(m)))
        }
    }
}
