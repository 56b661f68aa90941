package com.beltenix.pads.data.sync

import org.json.JSONArray
import org.json.JSONObject

class SyncEngine(
    private val api: SyncBackend,
    private val platform: SyncPlatform,
) {
    /**
     * Push the outbox in batches, at most 500 rounds.
     *
     * Returns whether any change was turned down by the server.
     */
    private suspend fun push(s: State): Boolean {
        var iterations = 0
        while (iterations++ < 500) {
            val (found, batch) = platform.raw { pushRequest(s) }
            if (found == 0) return false

            // An empty batch while changes remain still uses up one of the 500 rounds.
            if (batch.isEmpty()) continue
            // Files go up before the changes that refer to them.
            for (p in batch) p.file?.let { uploadFile(s, it.first, it.second) }

            // A reply that is not an object, or has no "older" array, counts as nothing turned
            // down.
            val ack = (api.rpc(
                "sync_push",
                JSONObject()
                    .put("device", s.deviceId)
                    .put("changes", JSONArray().apply { batch.forEach { put(it.change) } }),
            ) as? JSONObject)?.optJSONArray("older") ?: JSONArray()
            val turnedDown = (0 until ack.length()).map { ack.getString(it) }.toSet()

            platform.raw { pushTurnDown(batch, turnedDown, s) }
            // Turn-downs are recorded first; the loop then stops at the first such batch.
            if (turnedDown.isNotEmpty()) return true
        }
        return false
    }

}
