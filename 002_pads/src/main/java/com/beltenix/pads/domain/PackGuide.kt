package com.beltenix.pads.domain

/** One pack's at-a-glance description. */
data class PackGuide(
    val category: String,
    val title: String,
    val minutes: Int,
    val summary: String,
    val more: List<String>,
    val furtherReading: String?,
)
