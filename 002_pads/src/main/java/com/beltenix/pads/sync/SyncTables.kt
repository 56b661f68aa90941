/*
 * Describes every synced table (key columns, key kind, label, text columns, file flag and parent
 * references) in one ordered list, indexes it by name and resolves which parent table a reference
 * column points to. Most references name a fixed table, but the "shares" table points at different
 * tables depending on each row's itemType, so refTarget reads that row value and maps it through
 * SHARE_ITEM_TABLES.
 */
package com.beltenix.pads.sync

object SyncTables {
    /** share `itemType` -> synced table name (for resolving share item refs). */
    val SHARE_ITEM_TABLES = mapOf(
        "goal" to "goals", "habit" to "habits", "task" to "tasks",
        "note" to "weights", "summary" to "share_summaries", "file" to "resources",
    )

    /**
     * FK-safe order: independent tables first, dependent after their targets.
     */
    val ALL: List<SyncTable> = listOf(
        SyncTable("contacts", listOf("id"), KeyKind.AUTO, label = "name"),
        SyncTable("tasks", listOf("id"), KeyKind.AUTO, label = "title", textCols = listOf("title", "details")),
        SyncTable("weights", listOf("id"), KeyKind.AUTO, label = "title", textCols = listOf("title", "details", "nextStep"), refs = mapOf("linkedTaskId" to "tasks")),
        SyncTable("goals", listOf("id"), KeyKind.AUTO, label = "title", textCols = listOf("title", "why")),
        SyncTable("habits", listOf("id"), KeyKind.AUTO, label = "name"),
        SyncTable("habit_entries", listOf("habitId", "localDay"), KeyKind.NATURAL, refs = mapOf("habitId" to "habits")),
        SyncTable("checkins", listOf("localDay"), KeyKind.NATURAL, textCols = listOf("note")),
        SyncTable("reflections", listOf("id"), KeyKind.AUTO, textCols = listOf("text")),
        SyncTable("resources", listOf("id"), KeyKind.AUTO, label = "title", hasFile = true),
        SyncTable("area_notes", listOf("id"), KeyKind.AUTO, textCols = listOf("text")),
        SyncTable("steadying_plans", listOf("area"), KeyKind.NATURAL, textCols = listOf("notice", "action", "talkTo")),
        SyncTable("anchors", listOf("id"), KeyKind.AUTO, textCols = listOf("text")),
        SyncTable("what_matters", listOf("id"), KeyKind.NATURAL, textCols = listOf("statement", "valueWords", "roles")),
        SyncTable("words_to_keep", listOf("id"), KeyKind.AUTO, textCols = listOf("text", "source")),
        SyncTable("money_pictures", listOf("monthKey"), KeyKind.NATURAL, textCols = listOf("comingIn", "goingOut", "owed", "savingFor", "nextStep")),
        SyncTable("season_reviews", listOf("id"), KeyKind.AUTO, label = "label", textCols = listOf("wentWell", "learned", "carryForward", "setDown", "areaLines")),
        SyncTable("catch_ups", listOf("id"), KeyKind.AUTO, refs = mapOf("contactId" to "contacts"), textCols = listOf("goingWell", "onMyMind", "talkAbout", "tryNext")),
        SyncTable("share_summaries", listOf("id"), KeyKind.AUTO),
        SyncTable("content_packs", listOf("id"), KeyKind.NATURAL),
        SyncTable("pack_guides", listOf("id"), KeyKind.AUTO),
        SyncTable("sharing_identity", listOf("id"), KeyKind.NATURAL),
        SyncTable("shares", listOf("itemType", "itemId"), KeyKind.NATURAL, refs = mapOf("itemId" to "@itemType")),
    )

    /**
     * Kotlin initializes object properties from top to bottom, so this index must stay below ALL
     * or it would be built from a null list. If two entries in ALL shared a name, associateBy
     * would keep only the last one.
     */
    private val byName: Map<String, SyncTable> = ALL.associateBy { it.name }

    /** Look up a table by its name, or null if unknown. */
    fun named(name: String): SyncTable? = byName[name]

    /** Resolve a column's parent table, following an "@col" indirection via [row]. */
    fun refTarget(table: SyncTable, column: String, row: Map<String, Any?>): String? {
        // Columns that are not listed in refs are not references, so they give null. For example,
        // "title" in tasks gives null, while "linkedTaskId" in weights gives "tasks".
        val target = table.refs[column] ?: return null
        // A "@" target names a column in the same row. For a shares row with itemType "habit",
        // "@itemType" becomes row["itemType"], which maps to "habits". An itemType that is missing
        // or not in SHARE_ITEM_TABLES gives null.
        return if (target.startsWith("@")) SHARE_ITEM_TABLES[row[target.substring(1)]?.toString()]
        else target
    }
}
