package com.beltenix.pads.domain

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Local-calendar date maths: stable day keys, "last N days" windows, labels.
 * Grouping is by the day a moment falls on in the user's own zone.
 */
object LocalDays {
    /** Today in the local calendar. */
    fun today(zone: ZoneId = ZoneId.systemDefault()): LocalDate = LocalDate.now(zone)

    /** Stable storage/grouping key for a day, e.g. "2026-07-04". */
    fun key(date: LocalDate): String = date.toString()

    /** Parses a day key back into a date. */
    fun parse(key: String): LocalDate = LocalDate.parse(key)

    /** The local calendar day an epoch-millis instant falls on. */
    fun dayOf(instantMillis: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(instantMillis).atZone(zone).toLocalDate()

    /** Oldest-first window of the last [days] days, ending today, in the local calendar. */
    fun lastDays(days: Int, today: LocalDate): List<LocalDate> =
        ((days - 1) downTo 0).map { today.minusDays(it.toLong()) }

    /** The seven days of the week containing [date], Monday first. */
    fun weekOf(date: LocalDate): List<LocalDate> {
        // previousOrSame keeps a Monday as itself. Sunday 5 July 2026 gives Monday 29 June, so the
        // week runs 29 June to 5 July.
        val monday = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return (0..6).map { monday.plusDays(it.toLong()) }
    }

    /**
     * The locale is fixed so labels stay English, with day before month, whatever the device
     * locale is. The formatters are immutable, so one shared instance serves every call.
     */
    private val longFormat = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)
    private val shortFormat = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)

    /** Long, human day label, e.g. "Saturday 4 July". */
    fun longLabel(date: LocalDate): String = longFormat.format(date)

    /** Short day label, e.g. "Sat 4 Jul". */
    fun shortLabel(date: LocalDate): String = shortFormat.format(date)

    /** Friendly label relative to today: "Today", "Tomorrow", "Yesterday", or short form. */
    fun relativeLabel(date: LocalDate, today: LocalDate): String = when (date) {
        // Branches are tried in order and compared by date value. Dates two or more days away in
        // either direction get the short label, e.g. "Sat 4 Jul".
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        today.minusDays(1) -> "Yesterday"
        else -> shortLabel(date)
    }
}
