package com.beltenix.pads.domain

// An impact level with its display label; unknown levels fall back to MODERATE.
enum class Impact(val level: Int, val label: String) {
    /**
     * level is the key from() matches on, so levels must stay unique.
     */
    LIGHT(1, "Light"),
    MODERATE(2, "Moderate"),
    HEAVY(3, "Heavy");

    companion object {
        fun from(level: Int): Impact = entries.firstOrNull { it.level == level } ?: MODERATE
    }
}
