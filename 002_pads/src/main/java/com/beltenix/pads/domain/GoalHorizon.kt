package com.beltenix.pads.domain

/**
 * When a goal is meant to be reached; [NONE] when there isn't a horizon.
 */
enum class GoalHorizon(val label: String) {
    NONE(""),
    SEASON("This season"),
    YEAR("This year"),
    FURTHER("Further out"),
    ;

    companion object {
        /** The values a person picks between, without the (non-)answer. */
        val choices = listOf(SEASON, YEAR, FURTHER)

        /**
         * Matches the constant name, not the label; unknown or null names fall back to NONE.
         */
        fun from(name: String?): GoalHorizon = entries.firstOrNull { it.name == name } ?: NONE
    }
}
