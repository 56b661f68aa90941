package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.sync.KeyKind
import com.beltenix.pads.sync.SyncCrypto
import com.beltenix.pads.sync.SyncTable
import com.beltenix.pads.sync.SyncTables
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

class SyncEngine(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
) {
    companion object

    /** The local row of [t] with key [pk], or null. */
    private suspend fun RawTx.readRow(t: SyncTable, pk: String): Map<String, Any?>? =
        query("SELECT * FROM " + t.name + " WHERE " + SyncSql.whereKey(t), SyncSql.keyParts(pk, t)).firstOrNull()

    /** The sync uid of a local row, assigning one if the row exists but has none yet. */
    private suspend fun RawTx.uidOfLocal(tbl: String, pk: String): String? {
        val t = SyncTables.named(tbl) ?: return null
        // A stored uid wins, so random uids of auto-key rows stay stable.
        query("SELECT uid FROM sync_rows WHERE tbl = ? AND pk = ?", listOf(tbl, pk))
            .firstOrNull()?.get("uid")?.let { return it as String }
        readRow(t, pk) ?: return null
        return uidFor(t, pk, readRow(t, pk))
    }

    /**
     * Computes and records the uid of a row: random for auto keys, otherwise built from the key
     * parts with references replaced by the referenced rows' uids.
     */
    private suspend fun RawTx.uidFor(t: SyncTable, pk: String, values: Map<String, Any?>?): String? {
        val uid = if (t.kind == KeyKind.AUTO) {
            t.name + ":" + UUID.randomUUID()
        } else {
            if (values == null && t.refs.isNotEmpty()) return null
            val parts = SyncSql.keyParts(pk, t).mapIndexed { i, part ->
                val col = t.key[i]
                val target = values?.let { SyncTables.refTarget(t, col, it) }
                // This return leaves uidFor. If any referenced row has no uid, no uid is recorded.
                if (target != null) uidOfLocal(target, part) ?: return null else part
            }
            t.name + ":" + parts.joinToString("|")
        }
        exec(
            "INSERT INTO sync_rows (tbl, pk, uid, dirty, deleted, modifiedAt) VALUES (?, ?, ?, 0, 0, 0) ON CONFLICT (tbl, pk) DO UPDATE SET uid = excluded.uid",
            listOf(t.name, pk, uid)
        )
        return uid
    }

    /** Replaces the remote blob parts of [fileKey] with the sealed contents of [fileName]. */
    private suspend fun uploadFile(s: State, fileName: String, fileKey: String) {
        if (fileName.isBlank()) return
        val bytes = platform.readFile(fileName)
        // Files are split into parts of 786432 bytes each.
        val parts = maxOf(1, (bytes.size + 786432 - 1) / 786432)
        if (parts > 40) throw IOException("A Toolbox file is too large to sync.")
        // Old parts are removed first so a shorter file leaves no stale trailing parts.
        api.delete("sync_blobs?file_key=" + SharingApi.eq(fileKey))
        for (i in 0 until parts) {
            val chunk = bytes.copyOfRange(i * 786432, minOf(bytes.size, (i + 1) * 786432))
            // The part index and last-part flag are bound into the associated data, so each part
            // belongs to one position of one file, and a trailing part is marked as the end.
            val sealed = SyncCrypto.seal(s.key(), chunk, SyncCrypto.fileAad(s.userId, fileKey, i, i == parts - 1))
            api.insert(
                "sync_blobs",
                JSONObject().put("file_key", fileKey).put("part", i).put("data", "${s.epoch}:$sealed")
            )
        }
    }

    /** The opened contents of [fileKey], or null if it has no parts or a part is missing. */
    private suspend fun downloadFile(s: State, fileKey: String): ByteArray? {
        val rows = api.select("sync_blobs?file_key=" + SharingApi.eq(fileKey) + "&select=part,data&order=part")
        if (rows.length() == 0) return null
        val out = ByteArrayOutputStream()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            // Parts must run 0, 1, 2… with no gap. A missing part makes the whole file
            // unavailable.
            if (row.getInt("part") != i) return null
            // Data is "epoch:sealed". The limit of 2 keeps any later colons in the sealed text,
            // and each part opens with the key of its own epoch.
            val (epoch, sealed) = row.getString("data").split(':', limit = 2).let { it[0].toInt() to it[1] }
            out.write(
                SyncCrypto.open(s.key(epoch), sealed, SyncCrypto.fileAad(s.userId, fileKey, i, i == rows.length() - 1))
            )
        }
        return out.toByteArray()
    }
}
