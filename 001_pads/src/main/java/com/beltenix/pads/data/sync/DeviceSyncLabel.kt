package com.beltenix.pads.data.sync

/** The sync status shown for a device, with its display [text]. */
enum class DeviceSyncLabel(val text: String) {
    /**
     * The UI shows text, not the constant name.
     */
    OFF("Off"), SYNCED("Synced"), SYNCING("Syncing"), SAVED("Saved"), ATTENTION("Needs attention"),
}
