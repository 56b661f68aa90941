package com.beltenix.pads.domain

/**
 * A helpful read or script on a supportive topic.
 */
data class Guide(
    val id: String,
    val category: String,
    val title: String,
    val minutes: Int,
    val summary: String,
    val more: List<String>,
    /** A book to look up to read further. */
    val furtherReading: String? = null,
)
