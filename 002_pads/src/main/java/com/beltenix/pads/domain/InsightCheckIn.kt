package com.beltenix.pads.domain

import java.time.LocalDate

// One day's mood check-in; energy may be absent.
data class InsightCheckIn(
    val day: LocalDate,
    val mood: Mood,
    val energy: Energy?,
    val tags: Set<String>,
)
