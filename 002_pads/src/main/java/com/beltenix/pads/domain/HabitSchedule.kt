package com.beltenix.pads.domain

import java.time.DayOfWeek
import java.time.LocalDate

// Pure scheduling logic: which weekdays a habit is active on, and the "expected" occurrence
// count for a range of days.
object HabitSchedule {

    // Weekday bitmask: bit 0 = Monday … bit 6 = Sunday.
    fun bitFor(day: DayOfWeek): Int = 1 shl (day.value - 1)

    /**
     * Duplicate days do no harm because bits are ORed. An empty collection yields 0.
     */
    fun maskOf(days: Collection<DayOfWeek>): Int = days.fold(0) { acc, d -> acc or bitFor(d) }

    /**
     * Bits above 6 are ignored, and the result follows Monday-to-Sunday order.
     */
    fun daysOf(mask: Int): List<DayOfWeek> = DayOfWeek.entries.filter { mask and bitFor(it) != 0 }

    fun isScheduledOn(spec: HabitScheduleSpec, date: LocalDate): Boolean = when (spec.type) {
        ScheduleType.DAILY -> true
        // An empty mask counts as every day, matching describe's "Every day" label when no days
        // are set.
        ScheduleType.WEEKDAYS -> spec.weekdays == 0 || (spec.weekdays and bitFor(date.dayOfWeek)) != 0
        // Goal-type schedules have no fixed weekday — any day can count toward the quota.
        ScheduleType.TIMES_PER_WEEK, ScheduleType.WEEKLY, ScheduleType.MONTHLY -> true
    }

    // Expected occurrences for a concrete day range, never below one. WEEKDAYS counts only
    // scheduled dates; TIMES_PER_WEEK prorates; WEEKLY/MONTHLY expect one per 7 / 30 days, rounded.
    fun expectedCount(spec: HabitScheduleSpec, days: List<LocalDate>): Int = when (spec.type) {
        ScheduleType.DAILY -> days.size
        ScheduleType.WEEKDAYS -> days.count { isScheduledOn(spec, it) }
        // The target is clamped to 1..7, then scaled by range length: 10 days at 3 a week gives
        // round(4.29) = 4.
        ScheduleType.TIMES_PER_WEEK -> Math.round(days.size / 7.0 * spec.timesPerWeek.coerceIn(1, 7)).toInt()
        ScheduleType.WEEKLY -> Math.round(days.size / 7.0).toInt()
        // Math.round rounds halves up, so 45 days gives 2. An empty list gives 0, which is raised
        // to 1 below.
        ScheduleType.MONTHLY -> Math.round(days.size / 30.0).toInt()
    }.coerceAtLeast(1)

    // Human label for a schedule.
    fun describe(spec: HabitScheduleSpec): String = when (spec.type) {
        ScheduleType.DAILY -> "Every day"
        ScheduleType.WEEKDAYS -> {
            val days = daysOf(spec.weekdays)
            when {
                days.isEmpty() || days.size == 7 -> "Every day"
                // Five days with neither Saturday nor Sunday can only be Monday to Friday.
                days.size == 5 && !days.contains(DayOfWeek.SATURDAY) && !days.contains(DayOfWeek.SUNDAY) -> "Weekdays"
                days.size == 1 -> plural(days.first())
                else -> days.joinToString(", ") { short(it) }
            }
        }
        ScheduleType.TIMES_PER_WEEK -> if (spec.timesPerWeek == 1) "Once a week" else "${spec.timesPerWeek} times a week"
        ScheduleType.WEEKLY -> "Weekly"
        ScheduleType.MONTHLY -> "Monthly"
    }

    fun short(day: DayOfWeek): String = when (day) {
        DayOfWeek.MONDAY -> "Mon"; DayOfWeek.TUESDAY -> "Tue"; DayOfWeek.WEDNESDAY -> "Wed"
        DayOfWeek.THURSDAY -> "Thu"; DayOfWeek.FRIDAY -> "Fri"; DayOfWeek.SATURDAY -> "Sat"; DayOfWeek.SUNDAY -> "Sun"
    }

    private fun plural(day: DayOfWeek): String = when (day) {
        DayOfWeek.MONDAY -> "Mondays"; DayOfWeek.TUESDAY -> "Tuesdays"; DayOfWeek.WEDNESDAY -> "Wednesdays"
        DayOfWeek.THURSDAY -> "Thursdays"; DayOfWeek.FRIDAY -> "Fridays"; DayOfWeek.SATURDAY -> "Saturdays"
        DayOfWeek.SUNDAY -> "Sundays"
    }
}
