package com.beltenix.pads.data.sync

/** A freshly created link request: its code and expiry time. */
data class LinkOffer(val code: String, val expiresAt: Long)
