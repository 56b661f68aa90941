package com.beltenix.pads.domain

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Storage/grouping key for a money month — [key] (e.g. "2026-07"), the
 * calendar month-of-date analogue of [LocalDays] keys.
 */
object MoneyMonths {
    private val keyFormat = DateTimeFormatter.ofPattern("yyyy-MM")

    /** Stable key for the month containing [day], e.g. "2026-07". */
    fun key(day: LocalDate): String = keyFormat.format(day)

    private val labelFormat = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK)

    /** Human label for a month key, e.g. "July 2026". Falls back to the key. */
    fun label(key: String): String = try {
        // Adding "-01" turns a month key into a full ISO date, e.g. "2026-07" becomes
        // "2026-07-01".
        labelFormat.format(LocalDate.parse("$key-01"))
    } catch (e: Throwable) {
        // A malformed key is shown unchanged instead of throwing.
        key
    }
}
