package com.beltenix.pads.data.sharing

/**
 * A note inside a mentorship. `kind` picks the payload; `fromMe` = you sent
 * it; `at` = when it was created.
 */
data class Note(
    val id: String,
    val mentorshipId: String,
    val kind: String,
    val fromMe: Boolean,
    val status: String,
    val at: Long,
    val request: MentorRequest? = null,
    /** A goal suggestion carried by the note, if any. */
    val suggestion: GoalSuggestion? = null,
)
