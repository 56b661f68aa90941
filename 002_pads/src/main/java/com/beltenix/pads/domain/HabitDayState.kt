package com.beltenix.pads.domain

/**
 * The outcome recorded for a habit on one day.
 */
enum class HabitDayState(val label: String) {
    NOT_LOGGED("Not logged"),
    DONE("Done"),
    SKIPPED("Skipped");

    /** Cycles to the next state. */
    fun next(): HabitDayState = when (this) {
        // Repeated calls loop NOT_LOGGED, DONE, SKIPPED; three calls return the start.
        NOT_LOGGED -> DONE
        DONE -> SKIPPED
        SKIPPED -> NOT_LOGGED
    }
}
