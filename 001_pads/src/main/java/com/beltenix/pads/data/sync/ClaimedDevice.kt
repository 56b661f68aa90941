package com.beltenix.pads.data.sync

/** A device claim with its name, platform, identity and safety code. */
data class ClaimedDevice(
    val id: String,
    val name: String,
    val platform: String,
    val identity: String,
    val safetyCode: String,
)
