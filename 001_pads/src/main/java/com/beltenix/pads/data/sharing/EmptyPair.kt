package com.beltenix.pads.data.sharing

/** Yields an empty pair of strings. */
internal suspend fun emptyPair(): Pair<String, String> = "" to ""
