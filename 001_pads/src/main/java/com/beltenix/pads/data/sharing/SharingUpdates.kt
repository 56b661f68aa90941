package com.beltenix.pads.data.sharing

/**
 * An aggregate "something is waiting for you" summary — counts only, no
 * content — and which screen it should open.
 */
data class SharingUpdates(
    val comments: Int,
    val requests: Int,
    val suggestions: Int,
    val claims: Int,
    val accepted: Int,
    val shared: Int,
    // Unread direct messages.
    val messages: Int = 0,
    /** How many of [messages] come from mentees. */
    val fromMentees: Int = 0,
) {
    /**
     * fromMentees is not added because it is a subset of messages. For example, 2 messages, both
     * from mentees, and nothing else gives a total of 2, which routes to mentor-space.
     */
    val total: Int get() = comments + requests + suggestions + claims + accepted + shared + messages

    /**
     * Where the updates lead: mentor-space when everything waiting is a
     * message from mentees, otherwise People.
     */
    val route: String
        get() = if (fromMentees > 0 && fromMentees == total) "mentor-space" else "people"
}
