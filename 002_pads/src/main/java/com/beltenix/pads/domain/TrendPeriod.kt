package com.beltenix.pads.domain

/** Time windows for trends, each with its length in days. */
enum class TrendPeriod(val label: String, val days: Int) {
    WEEK("Week", 7),
    FORTNIGHT("Fortnight", 14),
    /**
     * Month and quarter are fixed day counts, not calendar lengths.
     */
    MONTH("Month", 30),
    QUARTER("Quarter", 90),
    YEAR("Year", 365);
}
