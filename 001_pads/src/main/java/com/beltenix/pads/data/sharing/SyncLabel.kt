package com.beltenix.pads.data.sharing

/** Overall sync status label with its display text. */
enum class SyncLabel(val text: String) {
    /**
     * The text is for display; ATTENTION's text differs from its name.
     */
    SAVED("Saved"),
    SYNCING("Syncing"),
    SYNCED("Synced"),
    ATTENTION("Needs attention"),
}
