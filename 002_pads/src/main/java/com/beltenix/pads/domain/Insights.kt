package com.beltenix.pads.domain

import java.time.DayOfWeek
import java.time.LocalDate

// The deterministic, rules-based "Insights" engine.
//
// The bar is one rule: a finding is shown only if it clears a minimum difference
// between two observed rates (or an observed gap) AND a minimum sample size on
// BOTH sides. Everything else stays hidden.
object Insights {
    const val MIN_DAYS = 8          // per side, before a comparison counts
    const val MIN_TAG_DAYS = 4      // total days a tag must appear in
    const val MIN_DIFFERENCE = 0.25
    private val STEADY = setOf(Mood.GREAT, Mood.OK)
    private const val STEADY_WORDS = "Great or OK"
    private const val LOWER_WORDS = "Flat or Bad"
    private const val MAX_HABITS = 3
    private const val MAX_TAGS = 2

    // Derive every insight that clears the bar from a period. `periodDays` are the
    // period's calendar days; check-ins and habit days outside them are dropped, and
    // only one check-in per day is kept.
    fun find(
        checkIns: List<InsightCheckIn>,
        habitDays: List<InsightHabitDay>,
        habits: List<InsightHabit>,
        periodDays: List<LocalDate>,
    ): List<Insight> {
        val days = periodDays.toSet()
        // distinctBy keeps the first check-in listed for each day, so no day is counted twice in
        // any rate below.
        val ci = checkIns.filter { it.day in days }.distinctBy { it.day }
        val hd = habitDays.filter { it.day in days }
        return buildList {
            // Insights are always returned in this fixed order: habits, weekday, rhythm, tags,
            // then energy.
            addAll(habitPatterns(ci, hd, habits))
            weekdayMood(ci)?.let { add(it) }
            checkInRhythm(ci, periodDays)?.let { add(it) }
            addAll(tagPatterns(ci))
            energyPattern(ci)?.let { add(it) }
        }
    }

    private fun plural(d: DayOfWeek): String = when (d) {
        DayOfWeek.MONDAY -> "Mondays"
        DayOfWeek.TUESDAY -> "Tuesdays"
        DayOfWeek.WEDNESDAY -> "Wednesdays"
        DayOfWeek.THURSDAY -> "Thursdays"
        DayOfWeek.FRIDAY -> "Fridays"
        DayOfWeek.SATURDAY -> "Saturdays"
        DayOfWeek.SUNDAY -> "Sundays"
    }

    // ── The bar ────────────────────────────────────────────────────────

    // The signed gap between two "how many of how many" rates, or null if either
    // side is under the minimum sample or the gap is below a clear threshold.
    private fun clear(countA: Int, totalA: Int, countB: Int, totalB: Int): Double? {
        // Both totals are at least MIN_DAYS past this check, so the divisions below never divide
        // by zero.
        if (totalA < MIN_DAYS || totalB < MIN_DAYS) return null
        val diff = countA.toDouble() / totalA - countB.toDouble() / totalB
        // The sign is kept, and callers rank by its absolute value. For example, 6 of 8 against 3
        // of 10 gives 0.75 - 0.30 = 0.45, which clears 0.25.
        return if (kotlin.math.abs(diff) >= MIN_DIFFERENCE) diff else null
    }

    // ── Habit ↔ mood ──────────────────────────────────────────────────

    // How often a person is steady on days they keep a habit vs days they skip it.
    // A day with no entry for the habit counts as not kept. Take the strongest few.
    fun habitPatterns(
        days: List<InsightCheckIn>,
        habitDays: List<InsightHabitDay>,
        habits: List<InsightHabit>,
    ): List<Insight> {
        val doneByHabit = habitDays
            .filter { it.state == HabitEntryState.DONE }
            .groupBy { it.habitId }
            .mapValues { (_, v) -> v.map { it.day }.toSet() }
        return habits
            .mapNotNull { h ->
                val done = doneByHabit[h.id] ?: emptySet()
                // Only count a habit over days on or after it was created.
                val created = h.createdDay
                // With no created day, every day counts. The created day itself is eligible
                // because only earlier days are dropped.
                val eligible = days.filter { created == null || !it.day.isBefore(created) }
                val kept = eligible.filter { it.day in done }
                // A day with no DONE entry for this habit, including a day with no entry at all,
                // lands here.
                val other = eligible.filter { it.day !in done }
                val keptSteady = kept.count { it.mood in STEADY }
                val otherSteady = other.count { it.mood in STEADY }
                val gap = clear(keptSteady, kept.size, otherSteady, other.size) ?: return@mapNotNull null
                gap to Insight(
                    InsightKind.HABIT,
                    "${h.name} and your check-ins",
                    "On days you marked '${h.name}' done, you checked in $STEADY_WORDS on $keptSteady of ${kept.size} days. On other days, $otherSteady of ${other.size}.",
                )
            }
            .sortedByDescending { kotlin.math.abs(it.first) }
            .take(MAX_HABITS)
            .map { it.second }
    }

    // The weekday whose share of Flat or Bad days differs most from the other
    // days, if one clears the bar.
    fun weekdayMood(days: List<InsightCheckIn>): Insight? {
        // On equal gaps, maxByOrNull keeps the first weekday in DayOfWeek order, starting with
        // Monday.
        return DayOfWeek.entries
            .mapNotNull { d ->
                val of = days.filter { it.day.dayOfWeek == d }
                val notOf = days.filter { it.day.dayOfWeek != d }
                val low = of.count { it.mood !in STEADY }
                val lowOther = notOf.count { it.mood !in STEADY }
                val gap = clear(low, of.size, lowOther, notOf.size) ?: return@mapNotNull null
                Triple(d, gap, Insight(
                    InsightKind.WEEKDAY,
                    "Days of the week",
                    "On ${plural(d)} you checked in $LOWER_WORDS on $low of ${of.size} days. On other days, $lowOther of ${notOf.size}.",
                ))
            }
            .maxByOrNull { kotlin.math.abs(it.second) }
            ?.third
    }

    // When, and how often, you check in: the weekday you check in most versus the
    // one you check in least, as a plain fact. Every weekday needs enough days.
    fun checkInRhythm(days: List<InsightCheckIn>, periodDays: List<LocalDate>): Insight? {
        val checkedIn = days.map { it.day }.toSet()
        val measured = DayOfWeek.entries.mapNotNull { d ->
            val total = periodDays.count { it.dayOfWeek == d }
            // Each weekday needs MIN_DAYS calendar days in the period. For example, 56 consecutive
            // days give exactly 8 of each.
            if (total < MIN_DAYS) return@mapNotNull null
            val did = periodDays.count { it.dayOfWeek == d && it in checkedIn }
            Triple(d, did, total)
        }
        // If even one weekday is short, no rhythm insight is given.
        if (measured.size < 7) return null
        val best = measured.maxByOrNull { it.second.toDouble() / it.third } ?: return null
        val worst = measured.minByOrNull { it.second.toDouble() / it.third } ?: return null
        // When every weekday has the same rate, max and min both return Monday, and this returns
        // null.
        if (best.first == worst.first) return null
        val gap = best.second.toDouble() / best.third - worst.second.toDouble() / worst.third
        // best's rate is never below worst's, so the gap needs no absolute value here.
        if (gap < MIN_DIFFERENCE) return null
        return Insight(
            InsightKind.CHECK_IN_RHYTHM,
            "When you check in",
            "You checked in on ${best.second} of ${best.third} ${plural(best.first)} and ${worst.second} of ${worst.third} ${plural(worst.first)}.",
        )
    }

    // ── Check-ins: a tag on hard days, and energy on rough ones ────────

    // Tags whose share clearly differs between Flat or Bad days and Great or OK
    // days. Take the strongest few.
    fun tagPatterns(days: List<InsightCheckIn>): List<Insight> {
        val low = days.filter { it.mood !in STEADY }
        val steady = days.filter { it.mood in STEADY }
        // This is the same per-side minimum that clear applies, checked once up front so the tag
        // loop is skipped.
        if (low.size < MIN_DAYS || steady.size < MIN_DAYS) return emptyList()
        // The sorted set drops duplicate tags and gives a fixed order. Blank tags never become
        // insights.
        val all = days.flatMap { it.tags }.filter { it.isNotBlank() }.toSortedSet()
        return all
            .mapNotNull { tag ->
                val onLow = low.count { tag in it.tags }
                val onSteady = steady.count { tag in it.tags }
                // A tag must appear on MIN_TAG_DAYS days across both groups. A tag on 3 low days
                // and no steady ones is dropped, however large its gap.
                if (onLow + onSteady < MIN_TAG_DAYS) return@mapNotNull null
                val gap = clear(onLow, low.size, onSteady, steady.size) ?: return@mapNotNull null
                gap to Insight(
                    InsightKind.TAG, "'$tag' in your check-ins",
                    "'$tag' came up on $onLow of the ${low.size} days you checked in $LOWER_WORDS, and on $onSteady of the ${steady.size} days you checked in $STEADY_WORDS.",
                )
            }
            .sortedByDescending { kotlin.math.abs(it.first) }
            .take(MAX_TAGS)
            .map { it.second }
    }

    // How often check-ins are Great or OK on Low energy days versus days with
    // another noted energy.
    fun energyPattern(days: List<InsightCheckIn>): Insight? {
        // Check-ins with no energy noted count on neither side.
        val withEnergy = days.filter { it.energy != null }
        val lowE = withEnergy.filter { it.energy == Energy.LOW }
        val restE = withEnergy.filter { it.energy != Energy.LOW }
        val lowStead = lowE.count { it.mood in STEADY }
        val restStead = restE.count { it.mood in STEADY }
        // Only whether the gap clears matters here. Its sign and size are not used.
        clear(lowStead, lowE.size, restStead, restE.size) ?: return null
        return Insight(
            InsightKind.ENERGY, "Energy and mood",
            "On days you noted Low energy, you checked in $STEADY_WORDS on $lowStead of ${lowE.size} days. On days with Medium or Good energy, $restStead of ${restE.size}.",
        )
    }
}
