package com.beltenix.pads.data.sync

import org.json.JSONArray
import org.json.JSONObject

/**
 * The server calls the sync engine drives.
 */
interface SyncBackend {
    /** The signed-in user's id, or null when there is no session. */
    fun userId(): String?

    suspend fun rpc(name: String, body: JSONObject = JSONObject()): Any?

    suspend fun select(pathAndQuery: String): JSONArray

    suspend fun insert(table: String, row: JSONObject)

    /** Deletes the rows named by [tableAndFilter]. */
    suspend fun delete(tableAndFilter: String)
}
