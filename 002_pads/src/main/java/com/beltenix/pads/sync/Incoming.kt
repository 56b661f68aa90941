package com.beltenix.pads.sync

/** An incoming change to one record. */
data class Incoming(val hlc: Hlc, val deleted: Boolean, val values: Map<String, Any?>?)
