package com.beltenix.pads.domain

import java.time.LocalDate

object TrendsCalculator {

    /**
     * Mood trend over the trailing [period], anchored at [today]. Pure: give it whatever
     * raw data you have and it turns it into a chart-ready series. Days with no record
     * are kept as gaps (null) so the chart doesn't fake continuity.
     */
    fun moodTrend(
        records: List<DayRecord>,
        period: TrendPeriod,
        today: LocalDate,
    ): MoodTrend {
        val window = LocalDays.lastDays(period.days, today)
        // If several records share a day, associateBy keeps the last one.
        val byDay = records.associateBy { it.day }
        val daily = window.map { byDay[it]?.mood }

        val inPeriod = window.mapNotNull { byDay[it] }
        val counts = Mood.entries.associateWith { m -> inPeriod.count { it.mood == m } }
        val energyCounts = Energy.entries.associateWith { e -> inPeriod.count { it.energy == e } }

        // Coarser periods also get a mood distribution per bucket of days.
        val bucketSize = when (period) {
            TrendPeriod.QUARTER -> 7
            TrendPeriod.YEAR -> 30
            else -> 0
        }
        val buckets = if (bucketSize == 0) emptyList() else {
            // The final chunk can be shorter, so its size is stored; null gap days add to no mood
            // count.
            daily.chunked(bucketSize).map { chunk ->
                MoodBucket(Mood.entries.associateWith { m -> chunk.count { it == m } }, chunk.size)
            }
        }

        return MoodTrend(period, daily, counts, energyCounts, inPeriod.size, buckets)
    }

    /** Habit frequency over the trailing [period]: days done vs expected (never less than done). */
    fun habitFrequency(
        spec: HabitScheduleSpec,
        doneDays: Set<LocalDate>,
        period: TrendPeriod,
        today: LocalDate,
        createdOn: LocalDate?,
    ): Pair<Int, Int> {
        // Days before creation are dropped; a null createdOn keeps the whole window.
        val window = LocalDays.lastDays(period.days, today).filter { day ->
            createdOn == null || !day.isBefore(createdOn)
        }
        val done = window.count { it in doneDays }
        val expected = HabitSchedule.expectedCount(spec, window)
        // Expected is raised to done so a done/expected ratio never exceeds one.
        return done to maxOf(expected, done)
    }
}
