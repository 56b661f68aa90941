package com.beltenix.pads.data.sharing

/** What came down from the cloud: the items, and how many could not be verified. */
data class Received(val items: List<ReceivedItem>, val unverified: Int)
