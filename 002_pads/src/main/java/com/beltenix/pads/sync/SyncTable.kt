package com.beltenix.pads.sync

/**
 * SyncTable — describes one table mirrored by sync: its wire name, primary
 * key columns and key kind, plus optional references, own-word columns, label
 * and whether it carries a file.
 */
data class SyncTable(
    /** The wire identity of the table. */
    val name: String,

    /** Primary key columns, in order. */
    val key: List<String>,
    val kind: KeyKind,

    /** Column → referenced table. */
    val refs: Map<String, String> = emptyMap(),

    val textCols: List<String> = emptyList(),

    /** Optional label, or null when the table has none. */
    val label: String? = null,
    val hasFile: Boolean = false,
) {
    /** The tag of this table; the same as [name]. */
    val tag: String get() = name
}
