package com.beltenix.pads.data.sharing

/**
 * One message in a chat. [mine] is true when the local user wrote it; [readAt] is when
 * it was read, or null if it hasn't been.
 */
data class ChatMessage(val id: String, val mine: Boolean, val text: String, val at: Long, val readAt: Long?)
