package com.beltenix.pads.data.sharing

/**
 * What someone can do with what you share. Unknown wire values fall back to VIEW.
 */
enum class SharePermission(val wire: String, val label: String) {
    VIEW("view", "View"),
    COMMENT("comment", "View + comment");
    /**
     * Null or unrecognised values fall back to VIEW, never COMMENT.
     */
    companion object { fun from(wire: String?) = entries.firstOrNull { it.wire == wire } ?: VIEW }
}
