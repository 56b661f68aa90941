package com.beltenix.pads.data.sync

import com.beltenix.pads.sync.Hlc
import com.beltenix.pads.sync.KeyKind
import com.beltenix.pads.sync.SyncTable
import com.beltenix.pads.sync.SyncTables
import org.json.JSONObject

/**
 * The SQL side of synchronization. It reads local state and applies inbound changes
 * inside the enclosing transaction.
 */
class SyncEngine(
    private val platform: SyncPlatform,
    private val columnCache: MutableMap<String, Set<String>>,
) {
    /** Write a row's non-key columns, insert-or-update by kind. Columns the database lacks
     * are skipped, so they are omitted from the INSERT and the schema defaults (or NULL) apply. */
    private suspend fun RawTx.write(t: SyncTable, pk: String?, values: Map<String, Any?>, columns: Set<String>): String {
        // For AUTO tables the key columns are dropped here, and the id is bound separately below.
        val cols = values.keys.filter { it in columns && (t.kind != KeyKind.AUTO || it !in t.key) }
        val args = cols.map { values[it] }
        return if (t.kind == KeyKind.AUTO && pk != null && readRow(t, pk) != null) {
            exec("UPDATE ${t.name} SET ${cols.joinToString { "$it = ?" }} WHERE id = ?", args + pk)
            pk
        } else if (t.kind == KeyKind.AUTO) {
            // cold create: carry the origin's id as a plain column.
            val allCols = if (pk != null) listOf("id") + cols else cols
            // pk must parse as a Long, or toLong() throws NumberFormatException.
            val allArgs = if (pk != null) listOf<Any?>(pk.toLong()) + args else args
            val id = insert(
                "INSERT INTO ${t.name} (${allCols.joinToString()}) VALUES (${allCols.joinToString { "?" }})",
                allArgs,
            )
            id.toString()
        } else {
            // Key columns stay in cols here, so a row with the same key is replaced rather than
            // duplicated.
            exec(
                "INSERT OR REPLACE INTO ${t.name} (${cols.joinToString()}) VALUES (${cols.joinToString { "?" }})",
                args,
            )
            SyncSql.pkOf(t, values)
        }
    }

    // Mark a row as applied. A uid belongs to only one row, so any other row holding it is
    // detached first; the incoming change carries the canonical uid.
    private suspend fun RawTx.markApplied(tbl: String, pk: String, uid: String?, hlc: Hlc, deleted: Boolean, dirty: Boolean = false) {
        // With a null uid, "uid = ?" matches no row in SQL, so nothing is detached.
        exec(
            "UPDATE sync_rows SET uid = NULL WHERE uid = ? AND NOT (tbl = ? AND pk = ?)",
            listOf(uid, tbl, pk),
        )
        // A new row always records the current time, but an existing row's modifiedAt changes only
        // when the change is dirty.
        exec(
            "INSERT INTO sync_rows (tbl, pk, uid, hlc, dirty, deleted, modifiedAt) VALUES (?, ?, ?, ?, ?, ?, ?) " +
            "ON CONFLICT (tbl, pk) DO UPDATE SET uid = excluded.uid, hlc = excluded.hlc, dirty = excluded.dirty, deleted = excluded.deleted, " +
            "modifiedAt = CASE WHEN excluded.dirty = 1 THEN excluded.modifiedAt ELSE sync_rows.modifiedAt END",
            listOf(tbl, pk, uid, hlc.encode(), if (dirty) 1L else 0L, if (deleted) 1L else 0L, System.currentTimeMillis()),
        )
    }

    // Column names of a table, cached per table.
    private suspend fun RawTx.columnsOf(table: String): Set<String> =
        columnCache[table] ?: query("PRAGMA table_info($table)")
            .mapNotNull { it["name"] as? String }
            .toSet()
            .also { columnCache[table] = it }

    /**
     * Values are narrowed to Long, Double, String or null for binding. For example, true becomes
     * 1L, Int 5 becomes 5L and a Float becomes a Double.
     */
    private fun jsonValue(v: Any?): Any? = when {
        v == null || v == JSONObject.NULL -> null
        v is Boolean -> if (v) 1L else 0L
        v is Int -> v.toLong()
        v is Long || v is Double || v is String -> v
        v is Number -> v.toDouble()
        else -> v.toString()
    }

    // Schema setup: creates the sync tables and triggers and sets the enabled flag.
    suspend fun RawTx.setUp(enable: Boolean) {
        // prepare runs this on every call, so these statements run again against an existing
        // schema.
        SyncSql.TABLES.forEach { exec(it) }
        SyncTables.ALL.forEach { t -> SyncSql.triggers(t).forEach { exec(it) } }
        // applying is cleared on every setup, whether enabling or disabling.
        exec("UPDATE sync_flags SET enabled = ?, applying = 0 WHERE id = 1", listOf(if (enable) 1L else 0L))
        if (!enable) {
            // switching a profile off disposes its sync state outright.
            exec("DELETE FROM sync_rows")
            exec("DELETE FROM sync_pending")
        }
    }

    // Reconcile before reading out; no-op for an unlinked profile.
    suspend fun prepare() {
        val s = state()
        if (s == null || !s.linked) return
        platform.raw { setUp(true) }
    }

}
