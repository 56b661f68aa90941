/*
 * Bundles a mood trend, habit frequencies, a priorities count and insights into one value.
 */
package com.beltenix.pads.ui.trends

import com.beltenix.pads.domain.Insight
import com.beltenix.pads.domain.MoodTrend

/**
 * Insights default to an empty list when the caller omits them.
 */
data class TrendsState(
    val mood: MoodTrend,
    val habits: List<HabitFreq>,
    val prioritiesDone: Int,
    val insights: List<Insight> = emptyList(),
)
