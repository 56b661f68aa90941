package com.beltenix.pads.data.sharing

/**
 * A comment attached to a share.
 * `checked` defaults to true.
 */
data class SharedComment(
    val id: String,
    /** True when the comment is the local user's own. */
    val mine: Boolean,
    val text: String,
    /** Timestamp of the comment. */
    val at: Long,
    val checked: Boolean = true,
)
