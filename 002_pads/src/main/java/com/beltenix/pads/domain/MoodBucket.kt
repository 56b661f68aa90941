package com.beltenix.pads.domain

/** Mood histogram across a span of recent days. */
data class MoodBucket(val counts: Map<Mood, Int>, val days: Int)
