package com.beltenix.pads.domain

import java.time.LocalDate

/** One day's mood and, if given, energy. */
data class DayRecord(val day: LocalDate, val mood: Mood, val energy: Energy?)
