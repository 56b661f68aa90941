package com.beltenix.pads.sync

/**
 * The local copy of the record an incoming change targets, shaped for
 * [Merge.decide].
 */
data class LocalRow(
    val hlc: Hlc?,
    val dirty: Boolean,
    val modifiedAt: Long,
    val deleted: Boolean,
    val values: Map<String, Any?>?
)
