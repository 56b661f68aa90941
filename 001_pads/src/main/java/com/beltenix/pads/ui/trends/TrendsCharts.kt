package com.beltenix.pads.ui.trends

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.beltenix.pads.domain.Mood
import com.beltenix.pads.domain.MoodTrend
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlin.math.roundToInt

/** Chart height, shared by the daily and bucket charts. */
private val ChartHeight = Space.s7 * 2

/**
 * One column per day, oldest first: GREAT stands tallest and BAD lowest, each in its mood's
 * colour. A day without a check-in is left as a gap.
 */
@Composable
internal fun DailyChart(trend: MoodTrend) {
    val colors = PadsTheme.colors
    Row(
        Modifier.fillMaxWidth().height(ChartHeight),
        horizontalArrangement = Arrangement.spacedBy(Space.s1 / 2),
        verticalAlignment = Alignment.Bottom,
    ) {
        trend.daily.forEach { m ->
            if (m == null) {
                Spacer(Modifier.weight(1f))
            } else {
                val rank = (Mood.entries.size - m.ordinal).toFloat() / Mood.entries.size
                Box(Modifier.weight(1f).fillMaxHeight(rank).clip(MaterialTheme.shapes.extraSmall).background(colors.mood(m)))
            }
        }
    }
}

/**
 * One stacked column per bucket: each mood's days as a share of the bucket's days, GREAT on top;
 * days without a check-in stay unfilled.
 */
@Composable
internal fun BucketChart(trend: MoodTrend) {
    val colors = PadsTheme.colors
    Row(Modifier.fillMaxWidth().height(ChartHeight), horizontalArrangement = Arrangement.spacedBy(Space.s1)) {
        trend.buckets.forEach { b ->
            Column(Modifier.weight(1f).fillMaxHeight().clip(MaterialTheme.shapes.extraSmall).background(colors.surfaceSunken)) {
                val filled = b.counts.values.sum()
                if (filled < b.days) Spacer(Modifier.weight((b.days - filled).toFloat()))
                Mood.entries.forEach { m ->
                    val n = b.counts[m] ?: 0
                    if (n > 0) Box(Modifier.weight(n.toFloat()).fillMaxWidth().background(colors.mood(m)))
                }
            }
        }
    }
}

/**
 * A label, a bar filled to [count] of [total] in [color] (empty when [total] is 0), then the
 * share as a percent, or "count of total" when [showCount] is set.
 */
@Composable
internal fun DistRow(label: String, count: Int, total: Int, color: Color, showCount: Boolean = false) {
    val colors = PadsTheme.colors
    val share = if (total == 0) 0f else count.toFloat() / total
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
        Text(label, Modifier.width(Space.s7 * 2), style = MaterialTheme.typography.bodyMedium, color = colors.ink)
        Box(Modifier.weight(1f).height(Space.s2).clip(MaterialTheme.shapes.extraSmall).background(colors.surfaceSunken)) {
            Box(Modifier.fillMaxWidth(share).fillMaxHeight().background(color))
        }
        Text(
            if (showCount) "$count of $total" else "${(share * 100).roundToInt()}%",
            style = MaterialTheme.typography.bodySmall, color = colors.inkMuted,
        )
    }
}
