/*
 * Implements SyncBackend by forwarding every call unchanged to SharingApi, so its results and
 * errors are whatever SharingApi gives.
 */
package com.beltenix.pads.data.sync

import com.beltenix.pads.data.sharing.SharingApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sync backend that passes each call through to [SharingApi].
 */
class SharingSyncBackend(private val api: SharingApi) : SyncBackend {
    /**
     * This is read from the current session on each call, and is null when SharingApi has no
     * session.
     */
    override fun userId(): String? = api.session()?.userId
    override suspend fun rpc(name: String, body: JSONObject): Any? = api.rpc(name, body)
    override suspend fun select(pathAndQuery: String): JSONArray = api.select(pathAndQuery)
    override suspend fun insert(table: String, row: JSONObject) = api.insert(table, row)
    override suspend fun delete(tableAndFilter: String) = api.delete(tableAndFilter)
}
