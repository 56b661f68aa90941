package com.beltenix.pads.domain

// One observation: its kind, a title and a text.
data class Insight(
    val kind: InsightKind,
    val title: String,
    val text: String,
)
