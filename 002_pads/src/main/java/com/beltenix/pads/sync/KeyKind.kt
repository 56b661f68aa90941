package com.beltenix.pads.sync

/**
 * How a table's rows are identified across devices.
 */
enum class KeyKind {
    /** Identity is a device-local id: diverging own words keep both copies. */
    AUTO,

    /** Identity comes from a natural key: diverging own words merge notes onto one copy. */
    NATURAL
}
