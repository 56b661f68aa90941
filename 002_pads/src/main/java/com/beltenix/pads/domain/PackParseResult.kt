package com.beltenix.pads.domain

/**
 * The result of checking an incoming pack: either the parsed pack, or the list of
 * [Problems.problems] found.
 */
sealed interface PackParseResult {
    data class Ok(val pack: ContentPack) : PackParseResult
    /**
     * A result holds either a pack or these problems, never both.
     */
    data class Problems(val problems: List<String>) : PackParseResult
}
