package com.beltenix.pads.domain

/** Mood summary over a period. */
data class MoodTrend(
    val period: TrendPeriod,
    /** Moods by day. */
    val daily: List<Mood?>,
    /** How many days each mood was felt. */
    val counts: Map<Mood, Int>,
    /** How many days each energy level was felt. */
    val energyCounts: Map<Energy, Int>,
    val checkInDays: Int,
    /** Moods grouped into buckets across the period. */
    val buckets: List<MoodBucket>,
) {
    /** True once there are at least [MIN_DAYS] check-in days. */
    val hasEnoughData: Boolean get() = checkInDays >= MIN_DAYS

    companion object {
        /**
         * With 3 check-in days hasEnoughData stays false; at 4 or more it becomes true.
         */
        const val MIN_DAYS = 4
    }
}
