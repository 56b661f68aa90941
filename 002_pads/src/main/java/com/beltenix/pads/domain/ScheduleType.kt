package com.beltenix.pads.domain

/** A recurrence schedule, with its display label. */
enum class ScheduleType(val label: String) {
    /**
     * from() matches on the constant's name, so renaming an entry makes its old name map to DAILY.
     */
    DAILY("Every day"),
    WEEKDAYS("Chosen days"),
    TIMES_PER_WEEK("Times a week"),
    WEEKLY("Weekly"),
    MONTHLY("Monthly"),
    ;

    companion object {
        /** Map a name back to a type, defaulting to [DAILY]. */
        fun from(name: String?): ScheduleType =
            entries.firstOrNull { it.name == name } ?: DAILY
    }
}
