package com.beltenix.pads.data.sync

/** A device known to sync. */
data class SyncDeviceInfo(
    val id: String,
    val name: String,
    val platform: String,
    val status: String,
    val lastSeen: Long,
    val thisDevice: Boolean,
)
