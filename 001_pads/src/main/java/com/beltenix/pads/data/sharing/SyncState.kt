package com.beltenix.pads.data.sharing

enum class SyncState {
    PENDING_CREATE,

    PENDING_UPDATE,

    SYNCED,

    PENDING_REVOKE,

    ATTENTION;

    /**
     * Matching is exact and case-sensitive against the constant names.
     */
    companion object {
        /** Unknown or null names fall back to SYNCED. */
        fun from(name: String?): SyncState = entries.firstOrNull { it.name == name } ?: SYNCED
    }
}
