package com.beltenix.pads.sync

/** What to do with one incoming copy of a record. */
enum class Decision {
    /** Take the incoming copy whole. */
    APPLY,

    /** The local copy wins; drop the incoming one. */
    SKIP,

    /** Own words differ on an auto-keyed table: keep both copies. */
    KEEP_BOTH,

    /** Own words differ on a naturally keyed table: keep both note texts on one copy. */
    MERGE_NOTES
}
