package com.beltenix.pads.data.sharing

/**
 * One page of a chat: the messages to show, how many arrived unverified, and whether
 * more messages are waiting.
 */
data class ChatThread(val messages: List<ChatMessage>, val unverified: Int, val more: Boolean = false)
