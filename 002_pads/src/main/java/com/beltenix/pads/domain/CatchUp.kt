package com.beltenix.pads.domain

/**
 * A catch-up is a structured note made of five sections, each answering one question:
 *
 *  - What's going well?
 *  - What's on my mind?
 *  - What I'd like to talk about
 *  - What I'll try next          — up to 3 actions are included when formatting
 *  - Goals I've shared
 */
object CatchUp {
    const val GOING_WELL = "What's going well"
    const val ON_MY_MIND = "What's on my mind"
    const val TALK_ABOUT = "What I'd like to talk about"
    const val TRY_NEXT = "What I'll try next"

    /** A draft catch-up, one field per section. */
    data class Draft(
        val goingWell: String = "",
        val onMyMind: String = "",
        val talkAbout: String = "",
        val tryNext: List<String> = emptyList(),
        val goals: List<String> = emptyList(),
    ) {
        /**
         * Whitespace-only try-next entries count as empty, but any goals entry, even a blank one,
         * makes the draft non-empty.
         */
        val isEmpty get() =
            goingWell.isBlank() && onMyMind.isBlank() && talkAbout.isBlank() &&
            tryNext.all { it.isBlank() } && goals.isEmpty()
    }

    /**
     * Renders a draft to plain text. Sections with no content are omitted.
     */
    fun format(draft: Draft, name: String? = null): String {
        val sb = StringBuilder()
        // A null or blank name gives the bare "Catch-up" heading; otherwise the name is trimmed.
        sb.append(if (name.isNullOrBlank()) "Catch-up" else "Catch-up for ${name.trim()}")
        appendSection(sb, GOING_WELL, draft.goingWell)
        appendSection(sb, ON_MY_MIND, draft.onMyMind)
        appendSection(sb, TALK_ABOUT, draft.talkAbout)
        // Blanks are dropped before the limit, so ["", "a", "b", "c", "d"] yields a, b and c.
        val steps = draft.tryNext.map(String::trim).filter(String::isNotEmpty).take(3)
        appendSection(sb, TRY_NEXT, steps.joinToString("\n") { "- $it" })
        val goals = draft.goals.map(String::trim).filter(String::isNotEmpty)
        appendSection(sb, "Goals I've shared", goals.joinToString("\n") { "- $it" })
        return sb.toString()
    }

    /** Joins a list of items into a single string using newlines, trimming items and filtering blanks. */
    fun joinLines(lines: List<String>): String = lines.map(String::trim).filter(String::isNotEmpty).joinToString("\n")

    /** Splits a newline-joined string back into a list, filtering blanks. Inverse of [joinLines]. */
    fun splitLines(text: String): List<String> =
        text.split('\n').map(String::trim).filter(String::isNotEmpty)

    private fun appendSection(sb: StringBuilder, title: String, body: String) {
        // A blank body drops the whole section, title included, and each kept section is set off
        // by one empty line.
        if (body.isBlank()) return
        sb.append("\n\n").append(title).append('\n').append(body.trim())
    }
}
