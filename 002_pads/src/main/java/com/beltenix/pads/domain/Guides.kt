/*
 * Holds a fixed library of short reading guides, together with the ordered list of category names
 * used to group them. Each guide stores its category as plain text matching one of those names,
 * plus an estimated reading time in minutes, a one-paragraph summary, further paragraphs and, for
 * some, a book to read further. Both lists are built once, are read-only, and are never changed
 * afterwards. byId looks up a single guide by its string key.
 */
package com.beltenix.pads.domain

/**
 * A Kotlin object has a single instance, and its lists are built the first time any member is
 * used. The shared book reference is a compile-time constant, so the two guides that cite it carry
 * identical text. Editing that constant changes both of them at once.
 */
object Guides {

    /**
     * Lists nine category names in a fixed order. Guides link to a category only by having an
     * equal string in their own `category` field. No type ties the two together, so a guide whose
     * category text is misspelt matches none of these names. As written, every guide in `all` uses
     * one of these nine names, each name has at least one guide, and "Getting organised" has two.
     */
    val categories: List<String> = listOf(
        "When my mind is racing",
        "Making a decision",
        "Getting organised",
        "Health and capacity",
        "Preparing for marriage",
        "Moving and settling",
        "Family relationships",
        "Money basics",
        "Life in View",
    )

    // Cited by title and author only.
    private const val JULIE_SMITH = "Why Has Nobody Told Me This Before? by Dr Julie Smith"

    /**
     * Holds 11 guides with distinct ids. Entries mostly follow the category order, but
     * "catch-up-prep" (category "Getting organised") sits after the money guide, apart from
     * "organised-urgent". Grouping guides therefore means filtering by category, not relying on
     * neighbouring entries. Each `minutes` value is 1 or 2. `furtherReading` is set only on
     * "racing-name-it" and "health-rest"; the rest keep the null default. Summaries are joined
     * from pieces with `+`, and the `more` paragraphs keep their written order. Several paragraphs
     * name other screens in plain text, such as On my mind and Today's Three, so renaming those
     * screens means editing these strings.
     */
    val all: List<Guide> = listOf(

        // ── When my mind is racing ───────────────────────────────────────────
        Guide(
            id = "racing-name-it",
            category = "When my mind is racing",
            title = "Name it, then slow it",
            minutes = 1,
            summary = "When your thoughts speed up, say what is happening in plain words: " +
                "\"I'm worrying about the move.\" Then breathe out slowly, five times, a little " +
                "longer than you breathe in. Naming it makes it smaller.",
            more = listOf(
                "A racing mind is trying to solve everything at once. Naming the one thing it is " +
                    "circling gives it something smaller to hold.",
                "If a thought keeps coming back, set it down in On my mind. It will still be there " +
                    "later, so you don't have to keep carrying it.",
                "If you still feel wound up, change your surroundings for two minutes: a window, a " +
                    "glass of water, a short walk.",
            ),
            furtherReading = JULIE_SMITH,
        ),
        Guide(
            id = "racing-two-minute",
            category = "When my mind is racing",
            title = "A two-minute settle",
            minutes = 2,
            summary = "Sit or stand comfortably. Notice five things you can see, four you can " +
                "hear, three you can feel. Breathe out slowly. You don't need to do it right.",
            more = listOf(
                "This pulls your attention back to the room you're in, which is usually calmer " +
                    "than the future your mind is rehearsing.",
                "It works best practised on an ordinary day, so it's familiar when you need it.",
            ),
        ),

        // ── Making a decision ────────────────────────────────────────────────
        Guide(
            id = "decision-simple",
            category = "Making a decision",
            title = "A simple way to decide",
            minutes = 2,
            summary = "Write the choice as a question. List what matters most to you, not to " +
                "everyone else. Pick the option that protects the top one or two. Then decide " +
                "when you'll review it.",
            more = listOf(
                "Most decisions can be revisited. Naming a review date takes the pressure off " +
                    "getting it perfect.",
                "If you're stuck between two good options, either is probably fine. Choosing is " +
                    "often kinder than waiting.",
                "Talk it through with someone you trust. Saying it out loud often shows you what " +
                    "you already think.",
            ),
        ),

        // ── Getting organised ────────────────────────────────────────────────
        Guide(
            id = "organised-urgent",
            category = "Getting organised",
            title = "When everything feels urgent",
            minutes = 1,
            summary = "Write everything down, then circle one thing that would make tomorrow " +
                "easier. Do that first. The rest can wait its turn.",
            more = listOf(
                "Today's Three exists for this. Three is a maximum, not a target. One is plenty " +
                    "on a heavy day.",
                "Some things feel urgent because they're unfinished, not because they're " +
                    "important. Put a date on them and let them rest.",
            ),
        ),

        // ── Health and capacity ──────────────────────────────────────────────
        Guide(
            id = "health-rest",
            category = "Health and capacity",
            title = "Rest without guilt",
            minutes = 2,
            summary = "Rest is part of the work, not a reward for finishing it. A genuine rest " +
                "break means stepping away from screens and demands for a few minutes, on purpose.",
            more = listOf(
                "Notice your early signs of running low: short temper, poor sleep, skipping " +
                    "meals. They're signals, not failings.",
                "If you're worried about your physical or emotional health, talk to your GP or a " +
                    "qualified professional. PADS can help you remember to book it.",
            ),
            furtherReading = JULIE_SMITH,
        ),

        // ── Preparing for marriage ───────────────────────────────────────────
        Guide(
            id = "marriage-hard-things",
            category = "Preparing for marriage",
            title = "Talking about the hard things early",
            minutes = 2,
            summary = "Talk about money, family expectations and where you'll live before they " +
                "become arguments. Choose a calm time, not the middle of a disagreement.",
            more = listOf(
                "Start with what you each hope for, then what worries you. Listen for what " +
                    "matters to the other person.",
                "You don't have to solve everything in one conversation. Agree the next small step.",
            ),
        ),

        // ── Moving and settling ──────────────────────────────────────────────
        Guide(
            id = "moving-first-week",
            category = "Moving and settling",
            title = "Your first week in a new place",
            minutes = 2,
            summary = "Keep the first week small: sleep, food, one walk around the area, and one " +
                "friendly conversation. Unpacking can take its time.",
            more = listOf(
                "Find three anchors early: a place to buy food, a place to walk, and a place to " +
                    "sit with a drink.",
                "Settling into a new community takes months, not days. Feeling out of place at " +
                    "first is normal.",
                "Keep a regular call with people back home, and let it be fine if it feels " +
                    "bittersweet.",
            ),
        ),

        // ── Family relationships ─────────────────────────────────────────────
        Guide(
            id = "family-listening",
            category = "Family relationships",
            title = "Listening when it's tense",
            minutes = 1,
            summary = "Before replying, say back what you heard in one sentence. \"So you're " +
                "worried I'll be too far away.\" Feeling understood lowers the temperature.",
            more = listOf(
                "You can agree on the feeling without agreeing on the solution.",
                "If it's getting heated, it's fine to pause: \"I want to get this right. Can we " +
                    "come back to it tonight?\"",
            ),
        ),

        // ── Money basics ─────────────────────────────────────────────────────
        Guide(
            id = "money-calm-look",
            category = "Money basics",
            title = "A calm look at your money",
            minutes = 2,
            summary = "Pick a quiet fifteen minutes. Write down roughly what comes in each " +
                "month, what goes out, and what you owe. Rough numbers are fine. Seeing the " +
                "whole picture is usually calmer than guessing.",
            more = listOf(
                "Start with the things that must be paid, like rent, bills and food. Then look " +
                    "at the rest without judging it.",
                "Then choose one next step that feels right to you. One is enough for this month.",
                "If money is causing real worry, a free, independent debt or money advice service " +
                    "can help you see options. PADS never gives financial advice.",
                "Money picture in Livelihood keeps one private note a month, so you can see how " +
                    "things move over time.",
            ),
        ),

        // ── Getting organised (mentoring) ────────────────────────────────────
        Guide(
            id = "catch-up-prep",
            category = "Getting organised",
            title = "Making a catch-up count",
            minutes = 1,
            summary = "Before you meet your mentor or someone you trust, write a line for each: " +
                "what's going well, what's on your mind, what you'd like to talk about, and " +
                "what you'll try next.",
            more = listOf(
                "Say what kind of help you want: listening, ideas, or a nudge are all different.",
                "One or two things is plenty. You don't need to cover everything.",
                "Afterwards, turn anything you decided into a task, so it doesn't rely on memory.",
            ),
        ),

        // ── Life in View ─────────────────────────────────────────────────────
        Guide(
            id = "life-areas",
            category = "Life in View",
            title = "What each of the five areas means",
            minutes = 2,
            summary = "Wellbeing is body and mind. Home is the people closest to you. Livelihood " +
                "is money and work. Character is what you value. Community is being part of " +
                "something beyond yourself. Pick one small thing in one area.",
            more = listOf(
                "The five areas keep the whole of life in view, so one big change doesn't swallow " +
                    "everything else.",
                "There is no score. A quiet month in one area is fine. Come back to it when you " +
                    "have room.",
                "Where things stand is a short note on how an area is right now. Update it " +
                    "whenever life shifts.",
            ),
        ),
    )

    /**
     * `find` scans the 11 guides in order and returns the first whose id is exactly equal to the
     * argument, or null when none match. The comparison is case-sensitive, so
     * byId("catch-up-prep") returns "Making a catch-up count" while byId("Catch-up-prep") returns
     * null. The result depends on every id staying distinct; a repeated id would leave the later
     * guide unreachable through this call.
     */
    fun byId(id: String): Guide? = all.find { it.id == id }
}
