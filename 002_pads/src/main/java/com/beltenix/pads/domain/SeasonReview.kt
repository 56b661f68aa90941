package com.beltenix.pads.domain

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Codec and helpers for the season review: one line per life area on the season that
 * just passed, labelled by month ("Season to <Month> <year>").
 *
 * The per-area lines are packed into a single string: area name and line joined by
 * \u001F (ASCII Unit Separator), areas joined by \u001E (ASCII Record Separator).
 * Storing the enum name rather than its ordinal means reordering [LifeArea] can never
 * silently relabel saved lines.
 */
object SeasonReview {

    /** Month-year used in the review's label. */
    private val monthYear = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK)

    /** Human label for the season ending in the month of [day]. */
    fun label(day: LocalDate): String = "Season to ${monthYear.format(day)}"

    /** Encode the lines for storage, trimmed. Areas left blank are omitted entirely. */
    fun encodeAreas(lines: Map<LifeArea, String>): String =
        LifeArea.entries.mapNotNull { area ->
            val text = lines[area]?.trim().orEmpty()
                .replace(FIELD, ' ').replace(RECORD, ' ')
            // Separator characters become spaces so a line cannot split its own record. A line
            // that is blank after trimming is dropped, so an area cleared to spaces is not stored.
            if (text.isEmpty()) null else "${area.name}${FIELD}$text"
        }.joinToString(RECORD.toString())

    /**
     * Encode a (possibly half-written) set of lines for the draft.
     *
     * Unlike [encodeAreas] this does not trim, so whitespace-only lines and surrounding
     * spaces are kept; only empty areas are omitted.
     */
    fun encodeDraft(lines: Map<LifeArea, String>): String =
        LifeArea.entries.mapNotNull { area ->
            val text = (lines[area] ?: "")
                .replace(FIELD, ' ').replace(RECORD, ' ')
            // Without trimming, a whitespace-only line is kept and comes back from decodeAreas as
            // typed.
            if (text.isEmpty()) null else "${area.name}${FIELD}$text"
        }.joinToString(RECORD.toString())

    /** Decode stored lines back into per-area lines. Unknown or malformed records are ignored. */
    fun decodeAreas(stored: String): Map<LifeArea, String> {
        // An empty string splits into one empty record with no FIELD, so it decodes to an empty
        // map.
        return stored.split(RECORD).mapNotNull { record ->
            val parts = record.split(FIELD, limit = 2)
            if (parts.size != 2) return@mapNotNull null
            // Records whose name fromOrNull rejects are skipped.
            val area = LifeArea.fromOrNull(parts[0]) ?: return@mapNotNull null
            // If an area appears twice, toMap keeps the later line.
            area to parts[1]
        }.toMap()
    }

    /** Prompt names for the season review. */
    const val WENT_WELL = "What went well"
    const val LEARNED = "What I learned"
    const val CARRY_FORWARD = "What to carry forward"
    const val SET_DOWN = "What to set down"

    /** Separates an area's name from its line. */
    private const val FIELD = '\u001f'

    /** Separates one area's record from the next. */
    private const val RECORD = '\u001e'
}
