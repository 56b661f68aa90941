package com.beltenix.pads.data.sharing

/** Sync summary: the overall label and how many items are waiting, need attention or are stopping. */
data class SyncOverview(
    val label: SyncLabel,
    val waiting: Int,
    val attention: Int,
    val stopping: Int,
) {
    /** Sum of waiting, attention and stopping. */
    val all: Int get() = waiting + attention + stopping
}
