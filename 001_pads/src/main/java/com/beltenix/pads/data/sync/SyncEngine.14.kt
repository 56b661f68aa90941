package com.beltenix.pads.data.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.beltenix.pads.sync.Hlc
import com.beltenix.pads.sync.SyncCrypto
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class SyncEngine(private val platform: SyncPlatform) {

    companion object

    private class Change(
        val seq: Long,
        val fromDevice: String,
        val hlc: Hlc,
        val payload: JSONObject,
    ) {
        /**
         * optString gives "" when the key is absent.
         */
        val table: String get() = payload.optString("t")
        val uid: String get() = payload.optString("u")
    }

    private suspend fun applyAll(
        s: State,
        changes: List<Change>,
        touched: MutableSet<String>,
        removedFiles: MutableList<String>,
    ) {
        val pending = platform.raw { pendingChanges() }
        if (changes.isEmpty() && pending.isEmpty()) return
        val all = changes + pending
        val files = fetchFiles(s, all)

        // One transaction for the whole batch.
        platform.raw {
            // Pending rows are read again inside the transaction, so the batch applies the queue
            // as it stands then, not the earlier read used for downloads.
            for (c in changes + pendingChanges()) {
                applyRemote(s, c, files, removedFiles)
                touched += c.table
            }
        }
    }

    /** Changes queued in `sync_pending`; rows whose payload no longer parses are skipped. */
    private suspend fun RawTx.pendingChanges(): List<Change> =
        query("SELECT payload FROM sync_pending").mapNotNull { row ->
            runCatching {
                val stored = JSONObject(row["payload"] as String)
                Change(
                    stored.getLong("seq"),
                    stored.optString("from"),
                    Hlc.decode(stored.getString("hlc")),
                    stored.getJSONObject("p"),
                )
            }.getOrNull()
        }

    private suspend fun fetchFiles(s: State, changes: List<Change>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (c in changes) {
            val f = c.payload.optString("f")
            // Changes with no file key, or flagged `d`, need no download.
            if (f.isBlank() || c.payload.optBoolean("d")) continue
            // Skip if we already have it.
            val have = platform.raw {
                query("SELECT path FROM files WHERE key = ?", listOf(c.payload.optString("f")))
                    .firstOrNull()?.get("path") as? String
            }
            if (!have.isNullOrBlank()) continue
            // A failed download leaves the key out of the map, and the change is still applied.
            val bytes = runCatching { downloadFile(s, f) }.getOrNull() ?: continue
            // The payload's `fh` (plaintext sha-256) must match the fetched bytes.
            val declared = c.payload.optString("fh")
            // Without a declared hash the bytes are never saved.
            if (declared.isBlank()) continue
            if (SyncCrypto.hex(sha256(bytes)) != declared) continue
            out[f] = platform.saveFile(bytes)
        }
        return out
    }

    /** Queues a change in `sync_pending` for a later round; a newer payload
     *  for the same uid replaces the queued one. */
    private suspend fun RawTx.defer(c: Change) {
        // Same keys that pendingChanges parses back.
        val stored = JSONObject().put("seq", c.seq).put("from", c.fromDevice)
            .put("hlc", c.hlc.encode()).put("p", c.payload)
        // On insert `tries` starts at 0. On conflict only the payload is replaced, so the retry
        // count carries over.
        exec(
            "INSERT INTO sync_pending (uid, payload, tries) VALUES (?, ?, 0) " +
                "ON CONFLICT (uid) DO UPDATE SET payload = excluded.payload",
            listOf(c.uid, stored.toString()),
        )
    }
}
