package com.beltenix.pads.data.sharing

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

class SharingRepository(
    private val api: SharingApi,
    /** Pair whose first value is this phone's device id. */
    private val phone: suspend () -> Pair<String, String>
) {

    // ── Phones + sign-out others ────────────────────────────────────────────

    /** The account's phones (server names only, no keys), this one flagged. */
    suspend fun phones(): List<Phone> {
        val me = phone().first
        val rows = api.select("devices?select=id,label,last_seen_at&order=last_seen_at.desc")
        return List(rows.length()) { i ->
            val o = rows.getJSONObject(i)
            Phone(
                id = o.getString("id"),
                label = o.optString("label").ifBlank { "A phone" },
                lastSeenAt = millis(o.optString("last_seen_at")),
                isThisPhone = o.getString("id") == me
            )
        }
    }

    /**
     * Signs out every other phone and has the server forget those devices.
     * This phone is untouched. Returns the count the server reports, or 0.
     */
    suspend fun signOutOtherPhones(): Int {
        // Runs before the RPC, so if the RPC throws, the other phones are already signed out and
        // the exception still propagates.
        api.signOutOthers()
        val me = phone().first
        val n = api.rpc(
            "forget_other_devices",
            JSONObject().put("this_device", me)
        ) as? Number
        // A null or non-numeric reply counts as 0.
        return n?.toInt() ?: 0
    }

    // ── Server-data settings ────────────────────────────────────────────────

    /** Keep-days setting, null when none is set. */
    suspend fun keepDays(): Int? {
        val rows = api.select("account_settings?select=keep_days")
        val o = rows.optJSONObject(0) ?: return null
        // Checked first because optInt turns a JSON null into 0, which would look like a real
        // limit.
        return if (o.isNull("keep_days")) null else o.optInt("keep_days")
    }

    /** Set keep-days (null clears it) and then try to purge right away. */
    suspend fun setKeepDays(days: Int?) {
        // Any other value throws before anything is written.
        require(days == null || days in setOf(30, 90, 365))
        api.insert(
            table = "account_settings",
            row = JSONObject().put("user_id", me()).put(
                "keep_days", days ?: JSONObject.NULL
            ),
            upsert = true
        )
        // A failed purge is swallowed, so the new setting stays saved either way.
        runCatching { api.rpc("purge_my_old_conversation") } // drop anything now older than the new limit
    }

    /** What the server stored about you, as counts. */
    suspend fun serverData(): List<ServerDatum> {
        val rows = (api.rpc("my_server_data") as? JSONArray) ?: return emptyList()
        return List(rows.length()) { i ->
            val o = rows.getJSONObject(i)
            ServerDatum(
                what = o.optString("what"),
                howMany = o.optInt("how_many"),
                newestAt = o.optStringOrNull("newest")?.let { millis(it) }
            )
        }
    }

    /**
     * Missing, JSON null and blank all map to null, so newestAt stays null instead of 0.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).ifBlank { null }

    /**
     * Tries an offset timestamp first, then a plain UTC instant; a blank or unparseable value
     * gives 0 rather than throwing.
     */
    private fun millis(iso: String): Long =
        runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
            .getOrElse { runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L) }

}
