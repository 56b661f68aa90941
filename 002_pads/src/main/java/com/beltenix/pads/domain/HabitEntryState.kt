package com.beltenix.pads.domain

// What a saved habit entry records for a day.
enum class HabitEntryState { DONE, SKIPPED }
