/*
 * Weight statuses each carry a display label, and a stored constant name can be mapped back to its
 * status.
 */
package com.beltenix.pads.domain

/** Weight statuses with their display labels. */
enum class WeightStatus(val label: String) {
    SET_DOWN("Set down"),
    NEEDS_ACTION("Needs action"),
    NEED_TO_TALK("Need to talk"),
    WAITING("Waiting"),
    OUTSIDE_CONTROL("Outside my control"),
    RESOLVED("Resolved");

    companion object {
        /**
         * Matches the exact, case-sensitive constant name; a null or unknown name falls back to
         * SET_DOWN.
         */
        fun from(name: String?): WeightStatus =
            entries.firstOrNull { it.name == name } ?: SET_DOWN
    }
}
