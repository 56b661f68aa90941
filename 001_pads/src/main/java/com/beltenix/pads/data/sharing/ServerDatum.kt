package com.beltenix.pads.data.sharing

/** One kind of datum on the server: how much, and how recent. */
data class ServerDatum(val what: String, val count: Int, val newest: Long?)
