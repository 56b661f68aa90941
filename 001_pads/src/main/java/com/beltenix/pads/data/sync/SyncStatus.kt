package com.beltenix.pads.data.sync

/** The current sync status of this device. */
data class SyncStatus(
    val on: Boolean = false,
    val label: DeviceSyncLabel = DeviceSyncLabel.OFF,
    val deviceName: String = "",
    val lastSyncAt: Long = 0L,
    val waiting: Int = 0,
    val problem: String? = null,
    val removed: Boolean = false,
)
