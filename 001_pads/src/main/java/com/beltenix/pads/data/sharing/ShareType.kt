package com.beltenix.pads.data.sharing

/** What kind of thing is being shared. Wire-stable: never rename. */
enum class ShareType(val wire: String, val label: String) {
    GOAL("goal", "Goal"),
    HABIT("habit", "Habit"),
    TASK("task", "Task"),
    NOTE("note", "On my mind"),
    CHECKIN("checkin", "Check-ins"),
    SUMMARY("summary", "Summary"),
    FILE("file", "Toolbox file");

    companion object {
        /** Matches either the wire name or the enum name. */
        fun from(wire: String?) = entries.firstOrNull { it.wire == wire || it.name == wire }

        /** The id used for a check-ins share. */
        const val CHECKINS_ID = 1L
    }
}
