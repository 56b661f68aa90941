/*
 * Provides a fixed catalogue of ready-made goals, each tied to one life area and carrying a title,
 * a reason in the user's own voice, a concrete first step and an optional starter habit. The
 * catalogue is built once as a read-only list. Both lookups scan that same list, so callers get
 * entries back in the order they are written here. forArea narrows the list to one area, and byId
 * fetches a single template by its string key. Nothing changes after initialisation, so there is
 * no call order to keep and no state to reset.
 */
package com.beltenix.pads.domain

/**
 * A Kotlin object has a single instance, and `all` is built when the object is first touched;
 * every later call reuses that list. Both lookups read only `all`, so adding a template needs just
 * one new entry in the list. forArea and byId pick it up with no other change, provided its id is
 * not already used and its `area` field is the one intended.
 */
object GoalTemplates {
    /**
     * Holds 30 templates, six for each of WELLBEING, HOME, LIVELIHOOD, CHARACTER and COMMUNITY,
     * written in that order and grouped by area. Each id starts with its area's name in lower
     * case, but that prefix is only a naming habit; forArea matches on the `area` field, not the
     * id. All 30 ids are distinct, which byId depends on. Thirteen templates have `firstHabit =
     * null`, for example "wellbeing-check-up" and five of the six community ones, so any code that
     * reads a template must cope with there being no starter habit.
     */
    val all: List<GoalTemplate> = listOf(
        // WELLBEING
        GoalTemplate(
            id = "wellbeing-check-up",
            area = LifeArea.WELLBEING,
            title = "Book the check-up I've been putting off",
            why = "So I'm not carrying the worry of not knowing.",
            firstStep = "Find the number for the surgery and note the opening hours",
            firstHabit = null,
        ),
        GoalTemplate(
            id = "wellbeing-sleep",
            area = LifeArea.WELLBEING,
            title = "Get to bed at a steadier time",
            why = "Everything feels more manageable after a decent night.",
            firstStep = "Pick a lights-out time that's realistic on a work night",
            firstHabit = "Phone down half an hour before bed",
        ),
        GoalTemplate(
            id = "wellbeing-walk",
            area = LifeArea.WELLBEING,
            title = "Move a little most days",
            why = "A short walk clears my head and helps me sleep.",
            firstStep = "Choose a ten-minute walking route from home",
            firstHabit = "A ten-minute walk",
        ),
        GoalTemplate(
            id = "wellbeing-water-food",
            area = LifeArea.WELLBEING,
            title = "Eat and drink in a way that keeps me going",
            why = "I notice I'm shorter with people when I've skipped meals.",
            firstStep = "Stock a few easy, filling lunches for the week",
            firstHabit = "A proper lunch away from the screen",
        ),
        GoalTemplate(
            id = "wellbeing-talk",
            area = LifeArea.WELLBEING,
            title = "Talk to someone about how I've really been",
            why = "Saying it out loud usually makes it lighter.",
            firstStep = "Write down one person I could talk to this week",
            firstHabit = null,
        ),
        GoalTemplate(
            id = "wellbeing-rest",
            area = LifeArea.WELLBEING,
            title = "Make proper room for rest",
            why = "Rest is part of keeping going, not a reward for it.",
            firstStep = "Block out one quiet evening in the calendar",
            firstHabit = "One screen-free hour in the evening",
        ),
        // HOME
        GoalTemplate(
            id = "home-meal-together",
            area = LifeArea.HOME,
            title = "Share more meals at home",
            why = "It's the easiest time to hear how everyone is.",
            firstStep = "Agree which evenings we can all usually be in",
            firstHabit = "Eat together without screens",
        ),
        GoalTemplate(
            id = "home-parents",
            area = LifeArea.HOME,
            title = "Stay in closer touch with my parents",
            why = "I don't want time to slip by without talking.",
            firstStep = "Ring them this weekend, just to catch up",
            firstHabit = "A call or message to family",
        ),
        GoalTemplate(
            id = "home-calmer",
            area = LifeArea.HOME,
            title = "Make home feel calmer",
            why = "A settled home makes the rest of the week easier.",
            firstStep = "Clear one surface that keeps collecting clutter",
            firstHabit = "Ten-minute tidy before bed",
        ),
        GoalTemplate(
            id = "home-one-to-one",
            area = LifeArea.HOME,
            title = "Spend one-to-one time with each of the children",
            why = "They open up more when it's just us.",
            firstStep = "Ask each of them for one thing they'd like to do",
            firstHabit = null,
        ),
        GoalTemplate(
            id = "home-partner",
            area = LifeArea.HOME,
            title = "Make regular time for my partner",
            why = "We're both busy, and I don't want us to drift.",
            firstStep = "Suggest an evening this month that's just for us",
            firstHabit = "Ask how their day really went",
        ),
        GoalTemplate(
            id = "home-shared-jobs",
            area = LifeArea.HOME,
            title = "Share out the jobs at home more fairly",
            why = "So nobody quietly carries more than their part.",
            firstStep = "List the regular jobs and who usually does them",
            firstHabit = null,
        ),
        // LIVELIHOOD
        GoalTemplate(
            id = "livelihood-numbers",
            area = LifeArea.LIVELIHOOD,
            title = "Know my monthly numbers",
            why = "Seeing the real picture is calmer than guessing.",
            firstStep = "Write down what comes in and the regular bills going out",
            firstHabit = "A fifteen-minute money look",
        ),
        GoalTemplate(
            id = "livelihood-cushion",
            area = LifeArea.LIVELIHOOD,
            title = "Build a small cushion for surprises",
            why = "An unexpected bill shouldn't knock the whole month over.",
            firstStep = "Decide on a small amount I could put aside each payday",
            firstHabit = null,
        ),
        GoalTemplate(
            id = "livelihood-paperwork",
            area = LifeArea.LIVELIHOOD,
            title = "Sort out the paperwork I've been avoiding",
            why = "It weighs on me more than the job itself would.",
            firstStep = "Put all the unopened post in one place",
            firstHabit = "Open post the day it arrives",
        ),
        GoalTemplate(
            id = "livelihood-skill",
            area = LifeArea.LIVELIHOOD,
            title = "Learn one skill that helps at work",
            why = "Growing a little makes the work feel more my own.",
            firstStep = "Find one free course or guide on the skill",
            firstHabit = "Twenty minutes of learning",
        ),
        GoalTemplate(
            id = "livelihood-next-move",
            area = LifeArea.LIVELIHOOD,
            title = "Think through my next move at work",
            why = "I'd rather choose my direction than drift into it.",
            firstStep = "Write down what I'd like more of and less of at work",
            firstHabit = null,
        ),
        GoalTemplate(
            id = "livelihood-advice",
            area = LifeArea.LIVELIHOOD,
            title = "Get sound advice on money that's owed",
            why = "Someone who knows can help me see the options.",
            firstStep = "Look up a free, independent advice service near me",
            firstHabit = null,
        ),
        // CHARACTER
        GoalTemplate(
            id = "character-quiet-time",
            area = LifeArea.CHARACTER,
            title = "Start the day with a few quiet minutes",
            why = "It helps me act on purpose rather than in a rush.",
            firstStep = "Choose a spot and a time for ten quiet minutes",
            firstHabit = "Ten quiet minutes to read or reflect",
        ),
        GoalTemplate(
            id = "character-make-peace",
            area = LifeArea.CHARACTER,
            title = "Make peace with something that's been sitting uneasily",
            why = "Carrying it is costing me more than facing it.",
            firstStep = "Write a few lines on what's unsettled, just for me",
            firstHabit = null,
        ),
        GoalTemplate(
            id = "character-keep-word",
            area = LifeArea.CHARACTER,
            title = "Keep the small promises I make",
            why = "I want people to be able to rely on what I say.",
            firstStep = "Note the promises I've made this week",
            firstHabit = "Check my promises before bed",
        ),
        GoalTemplate(
            id = "character-gratitude",
            area = LifeArea.CHARACTER,
            title = "Notice what's good more often",
            why = "It's easy to see only what's missing.",
            firstStep = "Write down three good things from this week",
            firstHabit = "One thing I'm thankful for",
        ),
        GoalTemplate(
            id = "character-read",
            area = LifeArea.CHARACTER,
            title = "Read something that feeds me",
            why = "Good words help me think more clearly.",
            firstStep = "Pick one book to start",
            firstHabit = "Read a few pages",
        ),
        GoalTemplate(
            id = "character-patience",
            area = LifeArea.CHARACTER,
            title = "Respond more patiently when I'm tired",
            why = "I want to be the same person on a hard day.",
            firstStep = "Notice the time of day I'm usually shortest with people",
            firstHabit = "Pause and breathe before replying",
        ),
        // COMMUNITY
        GoalTemplate(
            id = "community-neighbours",
            area = LifeArea.COMMUNITY,
            title = "Get to know my neighbours a little",
            why = "It feels safer and friendlier to know who's around.",
            firstStep = "Say hello to one neighbour I haven't met",
            firstHabit = null,
        ),
        GoalTemplate(
            id = "community-local-hour",
            area = LifeArea.COMMUNITY,
            title = "Give an hour a month to something local",
            why = "Small, steady help adds up and connects me to others.",
            firstStep = "Find one local group or cause I care about",
            firstHabit = null,
        ),
        GoalTemplate(
            id = "community-belong",
            area = LifeArea.COMMUNITY,
            title = "Find a group where I feel I belong",
            why = "Being part of something steadies me.",
            firstStep = "Look up one club, class or group nearby",
            firstHabit = null,
        ),
        GoalTemplate(
            id = "community-check-on",
            area = LifeArea.COMMUNITY,
            title = "Look in on someone who might be on their own",
            why = "A short visit or call can mean a lot.",
            firstStep = "Think of one person who might like a call",
            firstHabit = "Check in on someone",
        ),
        GoalTemplate(
            id = "community-skills",
            area = LifeArea.COMMUNITY,
            title = "Share something I'm good at",
            why = "What comes easily to me might help someone else.",
            firstStep = "Write down one thing I could offer to teach or help with",
            firstHabit = null,
        ),
        GoalTemplate(
            id = "community-sustainable",
            area = LifeArea.COMMUNITY,
            title = "Keep what I give at a level I can sustain",
            why = "Giving shouldn't leave me with nothing for home.",
            firstStep = "List what I've said yes to and how much time it takes",
            firstHabit = null,
        ),
    )

    /**
     * `filter` walks the whole list, keeps each template whose area equals the argument, and
     * returns a new list in the original order. For example, forArea(LifeArea.HOME) gives six
     * templates, starting with "home-meal-together" and ending with "home-shared-jobs". An area
     * with no entries here gives an empty list, never null. The scan covers all 30 entries on
     * every call, and the result is rebuilt each time.
     */
    fun forArea(area: LifeArea): List<GoalTemplate> = all.filter { it.area == area }

    /**
     * `find` returns the first template whose id is exactly equal to the argument, or null when
     * none match. The comparison is case-sensitive and does not trim spaces. For example,
     * byId("home-partner") returns "Make regular time for my partner", while byId("Home-partner")
     * and byId("") both return null. If two entries ever shared an id, the earlier one would
     * always win and the later one could never be reached through this call.
     */
    fun byId(id: String): GoalTemplate? = all.find { it.id == id }
}
