/*
 * Serves the device-sync database functions from an in-memory map of name to handler, each handler
 * getting the caller's user id and JSON arguments, with every row a JSON object matched by
 * user_id. A device registers, then becomes linked either through sync_start, which clears the
 * user's old sync data and stores an epoch 1 key, or through the offer, claim, nonce and approve
 * calls, which add keys at a higher epoch. A push keeps one row per row key and replaces it, with
 * the next seq, when the incoming clock text is higher, or equal and from the same device. A pull
 * returns rows after a given seq, in seq order.
 */
package com.beltenix.pads.stubs

import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

/*
 * Part of the STAND-IN backend (see StandInServer): the device-sync database functions, over
 * sync_devices, sync_keys and sync_blobs and the server-only tables sync_changes (user_id,
 * row_key, seq, device_id, epoch, hlc, data) and sync_link_offers (device_id, user_id,
 * code_hash, commit, expires_at, claimed_by, by_nonce, nonce). The server sees no plaintext.
 */

/** How long a link code can be claimed. */
private val OFFER_LIFE = Duration.ofMinutes(10)

private fun Db.device(uid: String, id: String?): JSONObject? =
    rows("sync_devices").find { it.s("id") == id && it.s("user_id") == uid }

/** The caller's own device, which must be linked. */
private fun Db.linked(uid: String, id: String?): JSONObject =
    device(uid, id)?.takeIf { it.s("status") == "linked" } ?: refuse("not_linked")

private fun Db.offer(uid: String, device: String?): JSONObject? =
    rows("sync_link_offers").find { it.s("device_id") == device && it.s("user_id") == uid }

private fun Db.mine(table: String, uid: String) = rows(table).filter { it.s("user_id") == uid }

/**
 * Stores keys sealed to the user's devices (removed and unknown devices are skipped). The
 * highest epoch sent must be above every epoch held, or another device took it first.
 */
private fun Db.addKeys(uid: String, keys: JSONArray) {
    val list = (0 until keys.length()).map { keys.getJSONObject(it) }
    val held = mine("sync_keys", uid).maxOfOrNull { it.getInt("epoch") } ?: 0
    if ((list.maxOfOrNull { it.getInt("epoch") } ?: 0) <= held) refuse("epoch_taken")
    for (k in list) {
        val to = device(uid, k.getString("device"))?.takeIf { it.s("status") != "removed" } ?: continue
        drop("sync_keys") { it.s("device_id") == to.s("id") && it.getInt("epoch") == k.getInt("epoch") }
        rows("sync_keys") += JSONObject().put("user_id", uid).put("device_id", to.s("id"))
            .put("epoch", k.getInt("epoch")).put("sealed", k.getString("sealed"))
    }
    changed("sync_keys", "INSERT", setOf(uid))
}

/** Deletes the user's whole sync store: devices too when [devices]. */
internal fun Db.turnOffSync(uid: String, devices: Boolean = true) {
    val tables = listOf("sync_changes", "sync_keys", "sync_blobs", "sync_link_offers")
    for (t in if (devices) tables + "sync_devices" else tables) drop(t) { it.s("user_id") == uid }
    changed("sync_devices", "DELETE", setOf(uid))
}

internal val SYNC: Map<String, Function> = mapOf(
    "sync_register_device" to { uid, args ->
        val id = args.getString("device")
        val row = rows("sync_devices").find { it.s("id") == id }
        if (row != null && row.s("user_id") != uid) refuse("device_of_another_user", 403)
        val status = row?.s("status") ?: "registered"
        when (status) {
            // A removed device stays removed: the client makes itself a new identity.
            "removed" -> {}
            // A linked device's key never changes here.
            "linked" -> row!!.put("name", args.getString("device_name")).put("platform", args.getString("device_platform"))
                .put("last_seen_at", stamp())
            else -> {
                val now = stamp()
                val fresh = row ?: JSONObject().put("id", id).put("user_id", uid).put("status", "registered")
                    .put("created_at", now).also { rows("sync_devices") += it }
                fresh.put("name", args.getString("device_name")).put("platform", args.getString("device_platform"))
                    .put("key", args.getString("key")).put("last_seen_at", now)
            }
        }
        changed("sync_devices", "UPDATE", setOf(uid))
        status
    },
    "sync_start" to { uid, args ->
        val d = device(uid, args.getString("device"))?.takeIf { it.s("status") != "removed" } ?: refuse("not_registered")
        if (mine("sync_devices", uid).any { it.s("status") == "linked" }) refuse("sync_already_on")
        // Rows under lost keys would block every pull, so a new start clears them.
        turnOffSync(uid, devices = false)
        rows("sync_keys") += JSONObject().put("user_id", uid).put("device_id", d.s("id")).put("epoch", 1)
            .put("sealed", args.getString("sealed_key"))
        d.put("status", "linked")
        changed("sync_keys", "INSERT", setOf(uid))
        null
    },
    "sync_offer_link" to { uid, args ->
        val id = device(uid, args.getString("device"))?.s("id") ?: refuse("not_registered")
        val expires = stamp(now().plus(OFFER_LIFE))
        drop("sync_link_offers") { it.s("device_id") == id }
        rows("sync_link_offers") += JSONObject().put("device_id", id).put("user_id", uid)
            .put("code_hash", args.getString("code_hash")).put("commit", args.getString("commit"))
            .put("expires_at", expires).set("claimed_by", null).set("by_nonce", null).set("nonce", null)
        expires
    },
    "sync_claim_link" to { uid, args ->
        val by = linked(uid, args.getString("linking_device")).s("id")
        limitGuesses("link:$uid")
        val o = rows("sync_link_offers").find {
            it.s("user_id") == uid && it.s("code_hash") == args.getString("code_hash") && at(it.s("expires_at")) > now() &&
                (it.s("claimed_by") == null || it.s("claimed_by") == by) && it.s("device_id") != by
        }
        if (o == null) {
            failed("link:$uid")
            JSONArray()
        } else {
            o.put("claimed_by", by)
            val d = device(uid, o.s("device_id"))
            JSONArray().put(JSONObject().put("device_id", o.s("device_id")).put("commit", o.s("commit"))
                .set("device_name", d?.s("name")).set("device_platform", d?.s("platform")))
        }
    },
    "sync_link_nonce" to { uid, args ->
        val by = linked(uid, args.getString("linking_device")).s("id")
        val o = offer(uid, args.getString("device"))?.takeIf { it.s("claimed_by") == by } ?: refuse("not_claimed")
        if (o.isNull("by_nonce")) o.put("by_nonce", args.getString("nonce"))
        null
    },
    "sync_link_status" to { uid, args ->
        val o = device(uid, args.getString("device"))?.let { offer(uid, it.s("id")) }
        if (o == null) JSONArray() else {
            val by = device(uid, o.s("claimed_by"))
            JSONArray().put(JSONObject().put("expires_at", o.s("expires_at")).put("claimed", !o.isNull("claimed_by"))
                .set("by_device", o.s("claimed_by")).set("by_key", by?.s("key")).set("by_name", by?.s("name"))
                .set("by_platform", by?.s("platform")).set("by_nonce", o.s("by_nonce")))
        }
    },
    "sync_reveal_link" to { uid, args ->
        val o = offer(uid, args.getString("device"))?.takeIf { !it.isNull("by_nonce") } ?: refuse("not_claimed")
        if (o.isNull("nonce")) o.put("nonce", args.getString("nonce"))
        null
    },
    "sync_link_reveal" to { uid, args ->
        val by = linked(uid, args.getString("linking_device")).s("id")
        val o = offer(uid, args.getString("device"))?.takeIf { it.s("claimed_by") == by }
        if (o == null) JSONArray() else JSONArray().put(
            JSONObject().set("nonce", o.s("nonce")).set("public_key", device(uid, o.s("device_id"))?.s("key")),
        )
    },
    "sync_approve_device" to { uid, args ->
        val by = linked(uid, args.getString("linking_device")).s("id")
        val o = offer(uid, args.getString("device"))?.takeIf { it.s("claimed_by") == by } ?: refuse("not_claimed")
        addKeys(uid, args.getJSONArray("keys"))
        device(uid, o.s("device_id"))?.put("status", "linked")
        drop("sync_link_offers") { it === o }
        changed("sync_devices", "UPDATE", setOf(uid))
        null
    },
    "sync_add_keys" to { uid, args ->
        linked(uid, args.getString("linking_device"))
        addKeys(uid, args.getJSONArray("keys"))
        null
    },
    "sync_remove_device" to { uid, args ->
        linked(uid, args.getString("linking_device"))
        val d = device(uid, args.getString("device")) ?: refuse("not_found")
        d.put("status", "removed")
        drop("sync_keys") { it.s("device_id") == d.s("id") }
        drop("sync_link_offers") { it.s("device_id") == d.s("id") }
        changed("sync_devices", "UPDATE", setOf(uid))
        null
    },
    "sync_turn_off" to { uid, _ -> turnOffSync(uid); null },
    "sync_usage" to { uid, _ ->
        JSONArray().put(JSONObject().put("rows_held", mine("sync_changes", uid).size)
            .put("file_bytes", mine("sync_blobs", uid).sumOf { it.optString("data").length.toLong() }))
    },
    "sync_push" to { uid, args ->
        val d = linked(uid, args.getString("device"))
        val changes = args.getJSONArray("changes")
        val older = JSONArray()
        for (i in 0 until changes.length()) {
            val c = changes.getJSONObject(i)
            val k = c.getString("k")
            val h = c.getString("h")
            val held = rows("sync_changes").find { it.s("user_id") == uid && it.s("row_key") == k }
            // Compared as text, byte by byte; an equal stamp only counts from the same device.
            val hlc = held?.s("hlc")
            if (hlc != null && (hlc > h || (hlc == h && held.s("device_id") != d.s("id")))) {
                older.put(k)
                continue
            }
            // Removed and added again, so the newest version of a row always has the highest seq.
            if (held != null) rows("sync_changes").remove(held)
            rows("sync_changes") += JSONObject().put("user_id", uid).put("row_key", k).put("seq", ++seq)
                .put("device_id", d.s("id")).put("epoch", c.getInt("e")).put("hlc", h).put("data", c.getString("d"))
        }
        d.put("last_seen_at", stamp())
        if (older.length() < changes.length()) changed("sync_changes", "INSERT", setOf(uid))
        JSONObject().put("older", older)
    },
    "sync_pull" to { uid, args ->
        linked(uid, args.getString("device"))
        val after = args.getLong("after")
        JSONArray(mine("sync_changes", uid).filter { it.getLong("seq") > after }.sortedBy { it.getLong("seq") }
            .take(args.getInt("max_rows")).map { r ->
                JSONObject().put("seq", r.getLong("seq")).put("device_id", r.s("device_id")).put("epoch", r.getInt("epoch"))
                    .put("hlc", r.s("hlc")).put("row_key", r.s("row_key")).put("data", r.s("data"))
            })
    },
)
