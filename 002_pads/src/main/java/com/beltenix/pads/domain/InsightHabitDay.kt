package com.beltenix.pads.domain

import java.time.LocalDate

// One day's progress for one habit.
data class InsightHabitDay(val habitId: Long, val day: LocalDate, val state: HabitEntryState)
