package com.beltenix.pads.domain

/**
 * Where a task sits in its lifecycle. The board is built from the first five; [ARCHIVED]
 * is not shown on the board.
 */
enum class TaskState(val label: String) {
    INBOX("Inbox"),
    NEXT("Next"),
    DOING("Doing"),
    WAITING("Waiting"),
    DONE("Done"),
    ARCHIVED("Archived");

    /**
     * from(null) and any renamed constant's saved name both resolve to INBOX.
     */
    companion object {
        /** Parse a stored state defensively: an unknown value falls back to Inbox. */
        fun from(name: String?): TaskState =
            entries.firstOrNull { it.name == name } ?: INBOX

        /** The states shown as board columns (everything except [ARCHIVED]). */
        val board: List<TaskState> = listOf(INBOX, NEXT, DOING, WAITING, DONE)
    }
}
