/*
 * Defines the five life areas as enum constants, each carrying fixed display text: a title, a
 * one-line summary, a longer description, three reflection prompts and an example habit. The
 * companion object turns a stored name back into an area. It first looks for a constant with
 * exactly that name, then for an older name in LEGACY. from() always yields an area, falling back
 * to WELLBEING, while fromOrNull() reports blank or unknown names as null so callers can tell them
 * apart.
 */
package com.beltenix.pads.domain

/**
 * The five areas PADS organises a person's life into, each with a title,
 * a short summary, a longer description, reflection prompts and an example habit.
 */
enum class LifeArea(
    val title: String,
    val summary: String,
    val more: String,
    val prompts: List<String>,
    val exampleHabit: String,
) {
    /**
     * Listed first and also the default: from() returns WELLBEING for null, blank or unrecognised
     * names, and a stored legacy HEALTH resolves here as well.
     */
    WELLBEING(
        title = "Wellbeing",
        summary = "Look after the body and mind that carry you.",
        more = "Sleep, food, movement and rest, with equal care for how you're doing inside. " +
            "Choose things you can keep up on a hard week. Asking a doctor or a trusted person " +
            "for help is part of looking after yourself.",
        prompts = listOf(
            "What does my body need more of?",
            "What tends to tip me off balance, and what helps?",
            "Is there a check-up I've been putting off?",
        ),
        exampleHabit = "Lights out by a set time on weeknights",
    ),

    /**
     * A stored legacy FAMILY also resolves to this area through LEGACY.
     */
    HOME(
        title = "Home",
        summary = "Tend the people closest to you.",
        more = "Partner, children, parents and the people you share life with. Small, regular " +
            "moments matter more than grand plans. Even a short message can reconnect.",
        prompts = listOf(
            "Who would love to hear from me this week?",
            "What would make home feel calmer?",
            "Where could we use more time together?",
        ),
        exampleHabit = "Eat together without screens, three evenings a week",
    ),

    /**
     * A stored legacy FINANCIAL also resolves to this area through LEGACY.
     */
    LIVELIHOOD(
        title = "Livelihood",
        summary = "Know where you stand, then take the next sensible step.",
        more = "Money, work and the skills that support both. Seeing the real picture is " +
            "calmer than guessing. From there, one practical step at a time: knowing your " +
            "monthly numbers, or planning the next move at work.",
        prompts = listOf(
            "What about my money have I been avoiding looking at?",
            "What one thing would make next month easier?",
            "Who could give me sound advice here?",
        ),
        exampleHabit = "A fifteen-minute money look every Sunday",
    ),

    /**
     * A stored legacy MORAL also resolves to this area through LEGACY.
     */
    CHARACTER(
        title = "Character",
        summary = "Live by what you value.",
        more = "Who you are when nobody's keeping score. Room for faith, honesty, reflection and " +
            "the quiet commitments that hold the rest of life steady. Some seasons that means " +
            "making peace with something; others it simply means making space to think.",
        prompts = listOf(
            "Is something sitting uneasily with me?",
            "What helps me feel most like myself?",
            "What do I want to protect, even when life is busy?",
        ),
        exampleHabit = "Ten quiet minutes to read or reflect before the day starts",
    ),

    /**
     * A stored legacy CARE also resolves here; the semicolon after this entry closes the constant
     * list so the companion object can follow.
     */
    COMMUNITY(
        title = "Community",
        summary = "Be part of something beyond yourself.",
        more = "Neighbours, causes, clubs, a faith or interest group. Small, regular " +
            "contributions you can sustain, sized to the season you are in.",
        prompts = listOf(
            "Where do I feel I belong?",
            "What's one small way I could take part this month?",
            "Is what I give sustainable right now?",
        ),
        exampleHabit = "One hour a month for something local you care about",
    );

    /**
     * LEGACY is consulted only after the current names miss, so a current name always wins. Its
     * keys differ from every constant name, and its five values cover each area exactly once.
     */
    companion object {
        // Older stored names mapped to the current areas.
        private val LEGACY = mapOf(
            "MORAL" to CHARACTER,
            "FAMILY" to HOME,
            "FINANCIAL" to LIVELIHOOD,
            "HEALTH" to WELLBEING,
            "CARE" to COMMUNITY,
        )

        /**
         * Lookup is case-sensitive and never fails. from("HOME") and from("FAMILY") both give
         * HOME, but from("home"), from(null) or from("") miss both lookups and give WELLBEING, so
         * a misspelt or missing name quietly lands in Wellbeing.
         */
        fun from(name: String?): LifeArea =
            entries.firstOrNull { it.name == name } ?: LEGACY[name] ?: WELLBEING

        /** Same resolution, without defaulting: blank or unknown names give null. */
        fun fromOrNull(name: String?): LifeArea? =
            if (name.isNullOrBlank()) null else entries.firstOrNull { it.name == name } ?: LEGACY[name]
    }
}
