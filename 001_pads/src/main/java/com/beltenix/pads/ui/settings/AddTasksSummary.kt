package com.beltenix.pads.ui.settings

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.export.DataImport

/**
 * Reads a plain list of task titles from the text behind [read] and adds the
 * ones not already on the list, then says plainly what happened.
 */
suspend fun addTasksSummary(
    read: suspend () -> String, container: AppContainer,
): String {
    val parsed = DataImport.parseTaskList(read())
    // An empty list returns here, before addTasks, so the database is never touched.
    if (parsed.titles.isEmpty()) {
        return "There weren't any tasks to add. Put one task on each line."
    }
    val summary = DataImport.addTasks(container.db, parsed.titles)
    // A missing "tasks" entry counts as zero, so both counts are always numbers.
    val added = summary.added["tasks"] ?: 0
    val skipped = summary.skipped["tasks"] ?: 0
    val parts = mutableListOf<String>()
    parts += when (added) {
        0 -> "No new tasks added."
        else -> "Added $added task${if (added == 1) "" else "s"} to My Plan's Inbox."
    }
    if (skipped > 0) {
        parts += "$skipped ${if (skipped == 1) "was" else "were"} already on your list, " +
            "so ${if (skipped == 1) "it was" else "they were"} left out."
    }
    // This is reported on its own, because addTasks only receives parsed.titles.
    if (parsed.overLimit > 0) {
        parts += "PADS adds up to 200 at a time, so the last ${parsed.overLimit} " +
            "weren't added."
    }
    return parts.joinToString(" ")
}
