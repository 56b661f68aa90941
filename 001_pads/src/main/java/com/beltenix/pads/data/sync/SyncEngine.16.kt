package com.beltenix.pads.data.sync

import com.beltenix.pads.sync.Decision
import com.beltenix.pads.sync.Hlc
import com.beltenix.pads.sync.Incoming
import com.beltenix.pads.sync.KeyKind
import com.beltenix.pads.sync.LocalRow
import com.beltenix.pads.sync.Merge
import com.beltenix.pads.sync.SyncTables
import java.util.UUID

internal class SyncEngine {

    companion object

    /**
     * Apply one change: resolve its references, merge, write, and map its uid. Returns the table
     * name with the file to delete (deleted songs), or null when a reference target or the song
     * file is missing and [force] is not set.
     */
    suspend fun RawTx.applyChange(
            state: State,
            change: Change,
            files: Map<String, String>,
            force: Boolean
    ): Pair<String, String?>? {
        // Unknown tables count as handled with no file, so the change is not retried.
        val table = SyncTables.named(change.table) ?: return change.table to null
        val deleted = change.payload.optBoolean("d")

        // 1. Resolve references to local ids.
        val columns = columnsOf(table.name)
        val values: MutableMap<String, Any?>? =
                if (deleted) {
                    null
                } else {
                    // A live change without an "r" object is treated as handled and writes
                    // nothing.
                    val payload = change.payload.optJSONObject("r") ?: return table.name to null
                    val out = linkedMapOf<String, Any?>()
                    for (key in payload.keys()) {
                        if (key.startsWith("@")) {
                            val column = key.substring(1)
                            // Only columns that exist locally are kept. An "@col" key carries a
                            // uid that is turned into the local pk.
                            if (!columns.contains(column)) continue // column not present locally
                            val target = payload.opt(key)
                            val resolved =
                                    if (target is String) {
                                        val hit =
                                                query(
                                                                "SELECT pk FROM sync_rows WHERE uid = ?",
                                                                listOf(target)
                                                        )
                                                        .firstOrNull()
                                                        ?.get("pk") as?
                                                        String
                                        // Reference target not mapped yet: give up on this
                                        // change unless forced.
                                        if (hit == null && !force) return null
                                        // A numeric pk is bound as a Long, any other as its text.
                                        // When forced and the target is unmapped, the column is
                                        // written as null.
                                        hit?.toLongOrNull() ?: hit
                                    } else null
                            out[column] = resolved
                        } else {
                            // On file tables the payload's fileName is ignored. The local name
                            // comes only from [files] below.
                            if (columns.contains(key) && (!table.syncLocal || key != "fileName")
                            ) {
                                out[key] = jsonValue(payload.opt(key))
                            }
                        }
                    }
                    // Song file: looked up by the payload's file key.
                    if (table.syncLocal) {
                        val name = files[change.payload.optString("f")]
                        if (name != null) out["fileName"] = name
                    }
                    out
                }

        // 2. Current state of this record here.
        var meta =
                query("SELECT * FROM sync_rows WHERE uid = ?", listOf(change.uid)).firstOrNull()
        if (meta == null &&
                        table.kind == KeyKind.NATURAL &&
                        values != null
        ) { // natural keys: bind by key
            // With no uid mapping yet, a natural-key row already present here is matched by its
            // key. The incoming change then merges with it instead of being inserted twice.
            val pkValue = SyncSql.pkOf(table, values)
            meta =
                    query("SELECT * FROM sync_rows WHERE tbl = ? AND pk = ?", listOf(table.name, pkValue))
                            .firstOrNull()
        }
        // When there is no mapping and no natural key, pk is null and write inserts a new row.
        val pk: String? = (meta?.get("pk") as? String)
            ?: if (table.kind == KeyKind.NATURAL && values != null) SyncSql.pkOf(table, values) else null
        val local = pk?.let { readRow(table, it) }
        val localRow =
                if (meta == null && local == null) null
                else
                        LocalRow(
                                hlc = Hlc.decodeOrNull(meta?.get("hlc") as? String),
                                dirty = ((meta?.get("dirty") as? Long) ?: 0L) == 1L,
                                modifiedAt = (meta?.get("modifiedAt") as? Long) ?: 0,
                                deleted = ((meta?.get("deleted") as? Long) ?: 0L) == 1L,
                                values = local,
                        )

        // 3. Decision.
        val decision = Merge.decide(
                table,
                localRow,
                Incoming(change.hlc, deleted, values)
        )
        // Song: a change without a usable file is only applied when forced.
        if (table.syncLocal && !deleted && values != null) {
            // Keep an existing local file over the incoming one.
            val localFile = local?.get("fileName") as? String
            // This runs after the decision, so Merge.decide still saw the incoming fileName.
            if (!localFile.isNullOrBlank()) values["fileName"] = localFile
            else if ((values["fileName"] as? String).isNullOrBlank() && !force) return null
        }
        var mergedNotes = false
        when (decision) {
            Decision.SKIP -> return table.name to null
            Decision.KEEP_BOTH -> {
                // The local version moves to a fresh uid; the incoming change becomes a new row.
                val localPk = pk ?: return table.name to null
                // The uid is prefixed with the table name and marked dirty, so the local copy goes
                // out as a separate record.
                val randomUid = "${table.name}:${UUID.randomUUID()}"
                exec(
                        "UPDATE sync_rows SET uid = ?, dirty = 1 WHERE tbl = ? AND pk = ?",
                        listOf(randomUid, table.name, localPk)
                )
                // Visible marker so the kept local copy can be told apart in the app.
                val label = table.label
                if (label != null && label in columns) {
                    // For example, a label "Verse" with state.name "Tablet" becomes "Verse (from
                    // Tablet)".
                    exec(
                            "UPDATE ${table.name} SET $label = $label || ? " +
                                            "WHERE ${SyncSql.whereKey(table)}",
                            listOf(" (from ${state.name})") +
                                    SyncSql.keyParts(localPk, table)
                    )
                }
                val written = write(table, null, values!!, columns)
                markApplied(table.name, written, change.uid, change.hlc, deleted = false)
                return table.name to null
            }
            Decision.MERGE_NOTES -> {
                if (!deleted && local != null) {
                    for (column in table.textCols) {
                        if (column in values!! || column in local) {
                            values[column] =
                                    Merge.mergeNotes(
                                            local[column]?.toString().orEmpty(),
                                            values[column]?.toString().orEmpty()
                                    )
                        }
                    }
                    // The merged text differs from both sides, so the row is marked dirty and sent
                    // back out.
                    mergedNotes = true
                }
            }
            Decision.APPLY -> {}
        }

        // 4. Write.
        if (deleted) {
            // Read the local file name before the row is deleted.
            val file = if (table.syncLocal) local?.get("fileName") as? String else null
            // With no local pk there is nothing to delete, and the uid is not mapped.
            pk?.let {
                exec(
                        "DELETE FROM ${table.name} WHERE ${SyncSql.whereKey(table)}",
                        SyncSql.keyParts(it, table)
                )
                markApplied(table.name, it, change.uid, change.hlc, deleted = true)
            }
            // The caller deletes this file. It is null for tables without files or when no local
            // row existed.
            return table.name to file
        }
        val merged = values!!
        val written = write(table, pk, merged, columns)
        markApplied(
                table.name,
                written,
                change.uid,
                change.hlc,
                deleted = false,
                dirty = mergedNotes
        )
        return table.name to null
    }

}
