package com.beltenix.pads.data.sync

import com.beltenix.pads.sync.Hlc
import com.beltenix.pads.sync.SyncCrypto
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

class SyncEngine(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
    private val _status: MutableStateFlow<SyncStatus>,
) {
    companion object

    @Volatile private var lastLeftOut = 0

    private suspend fun pull(start: State): State {
        var s = start
        val touched = linkedSetOf<String>()
        val removedFiles = mutableListOf<String>()
        var leftOut = 0
        var rounds = 0
        // At most 1000 rounds of 300 rows, so 300,000 rows per call.
        while (rounds++ < 1000) {
            val rows = api.rpc("sync_pull", JSONObject().put("device", s.deviceId)
                .put("after", s.cursor).put("max_rows", 300)) as? JSONArray ?: JSONArray()
            if (rows.length() == 0) break
            val changes = mutableListOf<Change>()
            var last = s.cursor
            // A row encrypted under a key we do not hold yet. It must not advance the
            // cursor.
            var blocked = false
            for (i in 0 until rows.length()) {
                val r = rows.getJSONObject(i)
                val seq = r.getLong("seq")
                // Our own rows advance the cursor but are never applied again.
                if (r.optString("device_id") == s.deviceId) { last = max(last, seq); continue }
                val epoch = r.getInt("epoch")
                if (epoch !in s.keys) s = refreshKeysIfNeeded(s)
                // Breaking before this row's seq enters `last` keeps the cursor just behind it, so
                // the next pull starts at this row once the key arrives; earlier rows in the batch
                // are still applied and saved.
                if (epoch !in s.keys) { blocked = true; break }
                last = max(last, seq)
                val hlc = r.getString("hlc")
                val aad = SyncCrypto.rowAad(s.userId, r.getString("row_key"), hlc)
                // A row that will not open is counted and skipped.
                val plain = runCatching {
                    SyncCrypto.open(s.key(epoch), r.getString("data"), aad).toString(Charsets.UTF_8)
                }.getOrNull()
                // A row that fails verification gets one retry after refreshing the keys.
                var vr = if (plain == null) null else verifiedRow(s, plain, aad)
                if (vr == null && plain != null) {
                    s = refreshKeysIfNeeded(s)
                    vr = verifiedRow(s, plain, aad)
                }
                // A row whose row key or table prefix does not match its content is dropped.
                if (vr != null) {
                    val u = vr.optString("u")
                    val t = vr.optString("t")
                    if (SyncCrypto.rowKey(s.rowKeyKey(), u) != r.getString("row_key") || !u.startsWith("$t:")) vr = null
                }
                if (vr == null) { leftOut++; continue }
                changes += Change(seq, vr.getString("_by"), Hlc.decode(hlc), vr)
            }
            applyAll(s, changes, touched, removedFiles)
            // The cursor is saved only after the batch is applied, so a failure in between
            // re-pulls those rows instead of skipping them.
            s = s.copy(cursor = last)
            save(s)
            if (blocked) {
                _status.value = _status.value.copy(
                    message = "Waiting for a new key from your other device.")
                break
            }
        }
        applyAll(s, emptyList(), touched, removedFiles)
        // A failed file deletion is ignored.
        for (p in removedFiles) runCatching { platform.deleteFile(p) }
        if (touched.isNotEmpty()) platform.invalidate(touched)
        // A pull with no skipped rows leaves the previous count in place.
        if (leftOut > 0) lastLeftOut = leftOut
        return s
    }
}
