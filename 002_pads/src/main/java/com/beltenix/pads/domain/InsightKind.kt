package com.beltenix.pads.domain

// The kind of an insight.
enum class InsightKind {
    /**
     * Each Insight carries exactly one of these kinds.
     */
    HABIT,
    WEEKDAY,
    CHECK_IN_RHYTHM,
    TAG,
    ENERGY,
}
