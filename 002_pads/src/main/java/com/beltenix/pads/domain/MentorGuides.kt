/*
 * Holds a fixed catalogue of six guides for mentors, built once when the object is first used, and
 * each filed under the single CATEGORY string. Every guide carries an id, a title, a reading time
 * in minutes, a summary paragraph and a list of further paragraphs in more. Callers either take
 * the whole list from all or fetch one guide by its id through byId, which searches that same
 * list.
 */
package com.beltenix.pads.domain

/**
 * Guides written for mentors, all under one category so they can be opened
 * the same way as any other guide.
 */
object MentorGuides {
    /** The category these guides live under in the Guides list. */
    const val CATEGORY = "For mentors"

    /**
     * The six ids are all distinct, and byId returns the first match, so any new guide needs an id
     * of its own or it could never be fetched by id. Every entry passes CATEGORY rather than its
     * own string, so all six share one category value, and changing CATEGORY moves them all
     * together. The minutes values add up to nine across the six guides.
     */
    val all: List<Guide> = listOf(
        Guide(
            id = "mentor-friend-not-supervisor",
            category = CATEGORY,
            title = "A friend and advocate, not a supervisor",
            minutes = 2,
            summary =
                "Your part is to walk alongside, not to check up. The person you " +
                    "support decides what to share, when, and what help they want. " +
                    "You add steadiness; you don't own their path.",
            more = listOf(
                "PADS shows you only what they choose to share, one item at a time. If " +
                    "something isn't shared, that's their choice, and it's fine.",
                "If they pause sharing, you'll see nothing until they resume. Try not to " +
                    "read anything into it. People pause for all sorts of ordinary reasons.",
                "Celebrate effort rather than results. Two walks in a rainy week is " +
                    "good going.",
            ),
        ),
        Guide(
            id = "mentor-ask-before-advising",
            category = CATEGORY,
            title = "Ask before you advise",
            minutes = 2,
            summary =
                "Before offering an idea, ask what would help: listening, ideas, or a " +
                    "gentle nudge. \"Would it help if I…\" lands better than " +
                    "\"You should…\".",
            more = listOf(
                "Most people need to feel heard before they want suggestions. Reflect " +
                    "back what you heard in a sentence before you add anything of your own.",
                "Suggested goals in PADS only appear for them to add or ignore. Suggest " +
                    "sparingly, and don't follow up on whether they added it.",
                "If you're unsure what they want from you, ask plainly. It's a kind " +
                    "question, not an awkward one.",
            ),
        ),
        Guide(
            id = "mentor-replying-well",
            category = CATEGORY,
            title = "Replying when you're able",
            minutes = 1,
            summary =
                "Requests and messages in PADS are not alarms, and nobody expects " +
                    "you to be available all the time. Reply when you can, and say when " +
                    "that will be if it's going to take a while.",
            more = listOf(
                "A short \"I've seen this and I'll ring you tomorrow evening\" is often " +
                    "more helpful than a long reply later.",
                "You can mute update notes about one person in Mentor Space if you need " +
                    "a quieter week. You'll still see everything when you open PADS.",
            ),
        ),
        Guide(
            id = "mentor-know-your-limits",
            category = CATEGORY,
            title = "Know your limits",
            minutes = 2,
            summary =
                "You're not a therapist, a doctor or an emergency service, and PADS " +
                    "doesn't ask you to be. When something is beyond friendship, gently " +
                    "encourage professional help.",
            more = listOf(
                "If they mention being in danger, or you're worried for their safety, " +
                    "encourage them to contact emergency services or a crisis line " +
                    "straight away, and contact them yourself if you need to. PADS's " +
                    "Help page in My People lists emergency numbers.",
                "It's fine to say \"I don't know, but I think this is worth talking " +
                    "to your GP about.\" Pointing to the right help is support.",
                "Supporting someone through a hard season can be tiring. Keep your own " +
                    "people close too.",
            ),
        ),
        Guide(
            id = "mentor-stepping-back",
            category = CATEGORY,
            title = "Stepping back kindly",
            minutes = 1,
            summary =
                "Sometimes the right thing is to step back: life changes, or the " +
                    "fit isn't right. That's fine. A kind word first, then step back in " +
                    "Mentor Space.",
            more = listOf(
                "When you step back, everything they shared with you, and your " +
                    "conversation, is deleted from the server. They keep all their own plans.",
                "You may still remember what you saw. Keep it to yourself, as you " +
                    "would any confidence.",
            ),
        ),
        Guide(
            id = "mentor-privacy",
            category = CATEGORY,
            title = "Keeping what you see private",
            minutes = 1,
            summary =
                "What someone shares with you in PADS is encrypted for you alone. " +
                    "Treat it the same way: don't screenshot it, pass it on, or discuss " +
                    "it with others without their say-so.",
            more = listOf(
                "PADS blocks screenshots in Mentor Space and keeps nothing from it on " +
                    "your phone after you close it.",
                "Compare safety codes with them in person or by phone once. If PADS " +
                    "ever says their key changed, check with them before carrying on.",
            ),
        ),
    )

    /**
     * Scans all in order and compares ids with exact, case-sensitive equality.
     * byId("mentor-privacy") returns the last guide, while byId("Mentor-Privacy") or any unknown
     * id returns null, so callers must handle the missing case.
     */
    fun byId(id: String): Guide? = all.firstOrNull { it.id == id }
}
