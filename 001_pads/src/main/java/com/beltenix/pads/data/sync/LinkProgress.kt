package com.beltenix.pads.data.sync

/** Claim progress for a link code. */
data class LinkProgress(
    val claimedBy: String?,
    val claimedPlatform: String?,
    val safetyCode: String?,
    val expired: Boolean,
)
