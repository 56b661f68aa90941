package com.beltenix.pads.ui

/** A contact and, optionally, the index of one of its messages. */
data class SupportRequest(
    val contactId: Long?,
    val messageIndex: Int?,
)
