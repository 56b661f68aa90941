package com.beltenix.pads.data.sharing

/**
 * A phone on your account. `thisPhone` marks this install's own phone;
 * `label` is its display name; `lastSeen` is when it was last seen.
 */
data class Phone(
    val id: String,
    val label: String,
    val lastSeen: Long,
    val thisPhone: Boolean,
)
