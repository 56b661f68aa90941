package com.beltenix.pads.domain

/** One guide as a content pack holds it. */
data class PackGuide(
    val category: String,
    val title: String,
    val minutes: Int,
    val summary: String,
    val more: List<String>,
    val furtherReading: String?,
)
