package com.beltenix.pads.data.sync

import com.beltenix.pads.sync.KeyKind
import com.beltenix.pads.sync.SyncTable
import com.beltenix.pads.sync.SyncTables

/**
 * Builds the SQLite the sync engine needs, from the registry: the
 * `sync_rows` / `sync_flags` / `sync_pending` bookkeeping tables, the per-table capture
 * triggers, and the per-table helpers ([markAll], [whereKey], [pkOf], [keyParts]).
 *
 * The triggers capture the key and table only, never the data. The triggers and
 * [markAll] get their key expression from [keyExpr], so the key format is identical
 * by construction.
 */
object SyncSql {
    /**
     * Milliseconds since the Unix epoch, because Julian day 2440587.5 is 1970-01-01 00:00 UTC. For
     * example, 2440588.5 gives (1.0 × 86400000) = 86400000, one day in ms.
     */
    private const val NOW = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)"

    /** Journal, flag and pending tables. */
    val TABLES: List<String> = listOf(
        """CREATE TABLE IF NOT EXISTS sync_rows (
            tbl TEXT NOT NULL,
            pk TEXT NOT NULL,
            uid TEXT,
            hlc TEXT NOT NULL DEFAULT '',
            dirty INTEGER NOT NULL DEFAULT 0,
            deleted INTEGER NOT NULL DEFAULT 0,
            modifiedAt INTEGER NOT NULL DEFAULT 0,
            fileEpoch INTEGER NOT NULL DEFAULT 0,
            PRIMARY KEY (tbl, pk))""",
        "CREATE UNIQUE INDEX IF NOT EXISTS sync_rows_uid ON sync_rows (uid)",
        "CREATE INDEX IF NOT EXISTS sync_rows_dirty ON sync_rows (dirty)",
        """CREATE TABLE IF NOT EXISTS sync_flags (
            id INTEGER PRIMARY KEY CHECK (id = 1),
            enabled INTEGER NOT NULL DEFAULT 0,
            applying INTEGER NOT NULL DEFAULT 0)""",
        "INSERT OR IGNORE INTO sync_flags (id, enabled, applying) VALUES (1, 0, 0)",
        """CREATE TABLE IF NOT EXISTS sync_pending (
            uid TEXT PRIMARY KEY,
            payload TEXT NOT NULL,
            tries INTEGER NOT NULL DEFAULT 0)""",
    )

    /** Maps a `tbl` value to its index in [SyncTables.ALL]; unknown tables sort last. */
    val ORDER_SQL: String = "CASE tbl " +
        SyncTables.ALL.withIndex().joinToString(" ") { (i, t) -> "WHEN '${t.name}' THEN $i" } +
        " ELSE 999 END"

    /** The row's key string (parts joined by `|`) from columns [row] ('NEW'/'OLD'/the table). Column names are trusted identifiers from the registry. */
    private fun keyExpr(t: SyncTable, row: String): String =
        t.key.joinToString(" || '|' || ") { "CAST($row.$it AS TEXT)" }

    /** The three capture triggers: each journals dirty=1 for the row's key, with deleted=1 on delete. Inert unless `sync_flags.enabled = 1 AND applying = 0`. */
    fun triggers(t: SyncTable): List<String> {
        // Triggers fire only while the single flags row (id = 1, seeded by TABLES) has enabled = 1
        // and applying = 0. If that row is missing, the subquery yields NULL and nothing is
        // journaled. Writes made while applying = 1 leave sync_rows untouched.
        val on = "WHEN (SELECT enabled = 1 AND applying = 0 FROM sync_flags WHERE id = 1)"
        // Names must stay in step with dropTriggers. IF NOT EXISTS keeps an older trigger body, so
        // a changed body needs a drop first. Insert and update both journal deleted = 0, so
        // re-inserting a deleted key clears its tombstone. Delete reads OLD because NEW does not
        // exist there.
        return listOf(
            "CREATE TRIGGER IF NOT EXISTS sync_${t.name}_ins AFTER INSERT ON ${t.name} $on BEGIN ${upsert(t, "NEW", 0)} END",
            "CREATE TRIGGER IF NOT EXISTS sync_${t.name}_upd AFTER UPDATE ON ${t.name} $on BEGIN ${upsert(t, "NEW", 0)} END",
            "CREATE TRIGGER IF NOT EXISTS sync_${t.name}_del AFTER DELETE ON ${t.name} $on BEGIN ${upsert(t, "OLD", 1)} END",
        )
    }

    /** Drop a table's three capture triggers. */
    fun dropTriggers(t: SyncTable): List<String> =
        listOf("ins", "upd", "del").map { "DROP TRIGGER IF EXISTS sync_${t.name}_$it" }

    /** Mark every existing row of [t] dirty for upload. */
    fun markAll(t: SyncTable): String =
        "INSERT INTO sync_rows (tbl, pk, dirty, deleted, modifiedAt) " +
            "SELECT '${t.name}', ${keyExpr(t, t.name)}, 1, 0, $NOW FROM ${t.name} WHERE 1 " +
            "ON CONFLICT (tbl, pk) DO UPDATE SET dirty = 1, deleted = 0"

    /** A table's `WHERE <k1> = ? AND <k2> = ? …` using its registered key column names. */
    fun whereKey(t: SyncTable): String = t.key.joinToString(" AND ") { "$it = ?" }

    /** Split a canonical pk into its key-column value parts for binding. */
    fun keyParts(pk: String, t: SyncTable): List<String> =
        if (t.key.size == 1) listOf(pk) else pk.split('|', limit = t.key.size)

    /** The canonical pk string from a decoded row's key values (parts joined by `|`). */
    fun pkOf(t: SyncTable, values: Map<String, Any?>): String =
        t.key.joinToString("|") { values[it].toString() }

    /**
     * A member extension, so callers reach it only with SyncSql as the receiver, for example
     * inside with(SyncSql).
     */
    val KeyKind.isAuto: Boolean get() = this == KeyKind.AUTO

    /** One trigger action: journal the [row] ('NEW'/'OLD') at [deleted]ness, stamping dirty + modifiedAt. */
    private fun upsert(t: SyncTable, row: String, deleted: Int): String =
        "INSERT INTO sync_rows (tbl, pk, dirty, deleted, modifiedAt) " +
            "VALUES ('${t.name}', ${keyExpr(t, row)}, 1, $deleted, $NOW) " +
            "ON CONFLICT (tbl, pk) DO UPDATE SET dirty = 1, deleted = $deleted, modifiedAt = excluded.modifiedAt;"
}
