package com.beltenix.pads.data.sync

class SyncEngine {

    /** Parses an offset timestamp, optionally wrapped in quotes; returns 0 when it cannot be parsed. */
    private fun parseTime(s: String): Long = runCatching {
        // Timestamps without a zone offset fail to parse and yield 0.
        java.time.OffsetDateTime.parse(s.trim('"')).toInstant().toEpochMilli()
    }.getOrDefault(0L)

    companion object
}
