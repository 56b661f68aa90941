package com.beltenix.pads.data.export

/**
 * What an import produced, worded for the person who ran it.
 *
 * An import brings in only what isn't already here and skips anything that
 * would duplicate — so after re-importing the same archive, everything is
 * skipped and nothing is added. That must read as success, not failure.
 */
data class ImportSummary(
    val added: Map<String, Int>,
    val skipped: Map<String, Int>,
    /** Extra sentences appended after the counts. */
    val notes: List<String> = emptyList(),
) {
    val addedTotal: Int get() = added.values.sum()
    val skippedTotal: Int get() = skipped.values.sum()

    /** The words to show. Never calls a no-change import a failure. */
    fun describe(): String = buildList {
        // Zero counts are dropped, so {"notes" to 2, "habit days" to 0} reads "Added 2 notes.",
        // and all zeros read "Nothing new to add."
        val addedPart = added.filterValues { it > 0 }
            .map { (kind, n) -> "$n ${if (n == 1) singular(kind) else kind}" }
        add(
            if (addedPart.isEmpty()) "Nothing new to add."
            else "Added ${joinWords(addedPart)}."
        )
        // Skips get a sentence only when there are some.
        if (skippedTotal > 0) {
            add(
                if (skippedTotal == 1) "1 was already here, so it was left as it is."
                else "$skippedTotal were already here, so they were left as they are."
            )
        }
        addAll(notes)
    }.joinToString(" ")

    /**
     * Kinds missing from SINGULAR just lose a trailing "s"; the table covers phrases whose plural
     * word isn't last, like "things on your mind".
     */
    private fun singular(kind: String) = SINGULAR[kind] ?: kind.removeSuffix("s")

    companion object {
        private val SINGULAR = mapOf(
            "things on your mind" to "thing on your mind",
            "words to keep" to "words to keep",
            "steadying plans" to "steadying plan",
            "money pictures" to "money picture",
            "season reviews" to "season review",
            "habit days" to "habit day",
            "what matters" to "what matters",
        )

        /** Joins words as "a, b and c". */
        fun joinWords(words: List<String>): String = when (words.size) {
            0 -> ""
            1 -> words.first()
            else -> words.dropLast(1).joinToString(", ") + " and " + words.last()
        }
    }
}
