package com.beltenix.pads.data.sharing

/** Refuses any file share from this place, whatever the path. */
internal suspend fun shareRefusal(@Suppress("UNUSED_PARAMETER") path: String): Nothing =
    error("Files can't be shared from here.")
