package com.beltenix.pads.data.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.beltenix.pads.sync.Hlc
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class SyncEngine {
    /**
     * Retries every buffered change in `sync_pending`, passing over the table again while a
     * pass applied at least one change (at most three passes). Returns at once when the table
     * is empty. A change already tried 20 times or more is applied with `force` set.
     */
    private suspend fun RawTx.retryPending(
        s: State, files: Map<String, String>,
        touched: MutableSet<String>, removedFiles: MutableList<String>,
    ) {
        // At most three passes over the pending table.
        repeat(3) {
            val pendRows = query("SELECT uid, payload, tries FROM sync_pending")
            if (pendRows.isEmpty()) return
            var progressed = false
            for (pr in pendRows) {
                val py = JSONObject(pr["payload"] as String)
                val change = Change(
                    py.getLong("seq"), py.optString("from"),
                    Hlc.decode(py.getString("hlc")), py.getJSONObject("p"),
                )
                // A missing or non-Long tries value counts as zero attempts.
                val tries = (pr["tries"] as? Long) ?: 0L
                val force = tries >= 20L
                val res = applyChange(s, change, files, force)
                if (res != null) {
                    exec("DELETE FROM sync_pending WHERE uid = ?", listOf(change.uid))
                    touched += res.first
                    res.second?.let { removedFiles += it }
                    progressed = true
                } else {
                    // Failed attempts add up across passes and calls, so a change that keeps
                    // failing is applied with force once its count reaches 20.
                    exec("UPDATE sync_pending SET tries = tries + 1 WHERE uid = ?", listOf(change.uid))
                }
            }
            // Stop here when nothing was applied, since only an applied change can let an earlier
            // failure succeed on another pass.
            if (!progressed) return  // fixpoint
        }
    }

    companion object
}
