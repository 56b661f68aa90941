package com.beltenix.pads.domain

// A habit's schedule: the active type, a weekday bitmask
// (bit 0 = Monday … bit 6 = Sunday; used by WEEKDAYS), and a weekly target
// (times per week for TIMES_PER_WEEK).
data class HabitScheduleSpec(
    val type: ScheduleType,
    val weekdays: Int = 0,
    val timesPerWeek: Int = 1,
)
