package com.beltenix.pads.stubs

import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

/*
 * Part of the STAND-IN backend (see StandInServer): the mentor-sharing database functions, over
 * the server-only table `mentorships` (id, kind, mentee_id, mentor_id, status, code,
 * invite_expires_at, claimed_at, accepted_at).
 */

/** A database function: the caller's id and the named arguments in; a JSON value, or null for void, out. */
internal typealias Function = Db.(uid: String, args: JSONObject) -> Any?

/** How long an invite or offer code can be claimed. */
private val CODE_LIFE = Duration.ofDays(7)

/** Code letters that can't be mistaken for one another. */
private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

internal fun Db.tie(id: String?): JSONObject? = rows("mentorships").find { it.s("id") == id }

/** The ties [uid] is in that haven't ended. */
private fun Db.ties(uid: String?): List<JSONObject> = rows("mentorships")
    .filter { (it.s("mentee_id") == uid || it.s("mentor_id") == uid) && it.s("status") != "ended" }

private fun other(tie: JSONObject, uid: String?): String? =
    if (tie.s("mentee_id") == uid) tie.s("mentor_id") else tie.s("mentee_id")

internal fun Db.partners(uid: String?): Set<String?> = ties(uid).map { other(it, uid) }.toSet()

private fun Db.active(id: String?): JSONObject? = tie(id)?.takeIf { it.s("status") == "active" }

/** The mentor of an active tie whose mentee is [mentee]. */
internal fun Db.mentorOf(id: String?, mentee: String): String? = active(id)?.takeIf { it.s("mentee_id") == mentee }?.s("mentor_id")

internal fun Db.menteeOf(id: String?, mentor: String): String? = active(id)?.takeIf { it.s("mentor_id") == mentor }?.s("mentee_id")

/** The other party of an active tie [uid] is in. */
internal fun Db.partnerIn(id: String?, uid: String): String? =
    active(id)?.takeIf { it.s("mentee_id") == uid || it.s("mentor_id") == uid }?.let { other(it, uid) }

internal fun Db.item(id: String?): JSONObject? = rows("shared_items").find { it.s("id") == id }

/** The owner always sees an item; the recipient only while the tie is active. */
internal fun Db.seesItem(uid: String, item: JSONObject?): Boolean = item != null &&
    (item.s("owner_id") == uid || (item.s("recipient_id") == uid && active(item.s("mentorship_id")) != null))

private fun Db.profile(uid: String?): JSONObject? = rows("profiles").find { it.s("id") == uid }

private fun Db.tell(tie: JSONObject) = changed("mentorships", "UPDATE", setOf(tie.s("mentee_id"), tie.s("mentor_id")))

/** A pending tie with one side empty, and its code. */
private fun Db.create(uid: String, kind: String): JSONArray {
    val code = pick(CODE_LETTERS, 8)
    val expires = stamp(now().plus(CODE_LIFE))
    val tie = JSONObject().put("id", uuid()).put("kind", kind).put("status", "pending").put("code", code)
        .set("mentee_id", uid.takeIf { kind == "invite" }).set("mentor_id", uid.takeIf { kind == "offer" })
        .put("invite_expires_at", expires).set("claimed_at", null).set("accepted_at", null)
    rows("mentorships") += tie
    tell(tie)
    return JSONArray().put(JSONObject().put("code", code).put("expires_at", expires))
}

/** An invite is claimed by a mentor, an offer by a mentee: the empty side is filled and the tie stays pending. */
private fun Db.claim(uid: String, typed: String, kind: String): JSONArray {
    limitGuesses("claim:$uid")
    val code = typed.uppercase().filter { it.isLetterOrDigit() }
    val (makerSide, claimerSide) = if (kind == "invite") "mentee_id" to "mentor_id" else "mentor_id" to "mentee_id"
    val tie = rows("mentorships").find {
        it.s("kind") == kind && it.s("status") == "pending" && it.s("code") == code && it.s(claimerSide) == null
    }
    val mentee = if (kind == "invite") tie?.s("mentee_id") else uid
    val outcome = when {
        tie == null -> "not_found".also { failed("claim:$uid") }
        tie.s(makerSide) == uid -> "own_$kind"
        at(tie.s("invite_expires_at")) < now() -> "expired"
        ties(mentee).any { it.s("mentee_id") == mentee && it.s("status") in setOf("active", "paused") } -> "already_has_mentor"
        else -> "claimed".also {
            tie.put(claimerSide, uid).put("claimed_at", stamp())
            tell(tie)
        }
    }
    val name = if (outcome == "claimed") profile(tie?.s(makerSide))?.s("display_name").orEmpty() else ""
    return JSONArray().put(JSONObject().put("outcome", outcome).put(if (kind == "invite") "mentee_name" else "mentor_name", name))
}

/** The maker answers a claim: accept makes the tie active; decline clears the claimed side. */
private fun Db.answer(uid: String, args: JSONObject, kind: String) {
    val (makerSide, claimerSide) = if (kind == "invite") "mentee_id" to "mentor_id" else "mentor_id" to "mentee_id"
    val tie = tie(args.getString("mentorship"))?.takeIf {
        it.s("kind") == kind && it.s("status") == "pending" && it.s(makerSide) == uid && it.s(claimerSide) != null
    } ?: refuse("not_found")
    val parties = setOf(tie.s("mentee_id"), tie.s("mentor_id"))
    if (args.getBoolean("accept")) {
        tie.put("status", "active").put("accepted_at", stamp()).set("code", null)
    } else {
        tie.set(claimerSide, null).set("claimed_at", null)
    }
    changed("mentorships", "UPDATE", parties)
}

/** Ends a tie (a pending invite or offer included) and deletes everything shared within it. */
private fun Db.end(tie: JSONObject) {
    val id = tie.s("id")
    tie.put("status", "ended").set("code", null)
    dropItems { it.s("mentorship_id") == id }
    drop("mentor_notes") { it.s("mentorship_id") == id }
    drop("messages") { it.s("mentorship_id") == id }
    tell(tie)
}

/** Per tie, counts of what the other side sent the caller after `since`. */
private fun Db.updates(uid: String, args: JSONObject): List<JSONObject> {
    val since = at(args.getString("since"))
    fun JSONObject.after(column: String) = !isNull(column) && at(s(column)) > since
    return ties(uid).map { tie ->
        val id = tie.s("id")
        val them = other(tie, uid)
        val mentee = tie.s("mentee_id") == uid
        // An invite is answered by its mentee, an offer by its mentor; the claimer hears of the answer.
        val answers = (tie.s("kind") == "invite") == mentee
        val items = rows("shared_items").filter { it.s("mentorship_id") == id }.map { it.s("id") }.toSet()
        val notes = rows("mentor_notes").filter { it.s("mentorship_id") == id && it.s("to_id") == uid && it.after("created_at") }
        JSONObject().put("mentorship_id", id).put("my_role", if (mentee) "mentee" else "mentor")
            .put("comments", rows("comments").count { it.s("item_id") in items && same(it.s("author_id"), them) && it.after("created_at") })
            .put("requests", notes.count { it.s("kind") == "request" })
            .put("suggestions", notes.count { it.s("kind") == "suggestion" })
            .put("claims", if (answers && tie.s("status") == "pending" && tie.after("claimed_at")) 1 else 0)
            .put("accepted", if (!answers && tie.after("accepted_at")) 1 else 0)
            .put("shared", rows("shared_items").count { it.s("mentorship_id") == id && it.s("recipient_id") == uid && it.after("updated_at") })
            .put("messages", rows("messages").count { it.s("mentorship_id") == id && it.s("recipient_id") == uid && it.after("created_at") })
    }
}

/** The smaller set keep_days of the tie's two parties, or null. */
private fun Db.keepDays(tie: JSONObject): Int? = rows("account_settings")
    .filter { it.s("user_id") in setOf(tie.s("mentee_id"), tie.s("mentor_id")) && !it.isNull("keep_days") }
    .minOfOrNull { it.getInt("keep_days") }

private fun Db.purge(uid: String) {
    for (tie in ties(uid)) {
        val days = keepDays(tie) ?: continue
        val before = now().minus(Duration.ofDays(days.toLong()))
        drop("messages") { it.s("mentorship_id") == tie.s("id") && at(it.s("created_at")) < before }
            .forEach { changed("messages", "DELETE", setOf(it.s("author_id"), it.s("recipient_id"))) }
    }
}

/** A line of "what the server holds about you": a count and the newest time, where there is one. */
private fun Db.held(what: String, table: String, time: String?, mine: (JSONObject) -> Boolean): JSONObject {
    val found = rows(table).filter(mine)
    return JSONObject().put("what", what).put("how_many", found.size)
        .set("newest", time?.let { t -> found.mapNotNull { it.s(t) }.maxOrNull() })
}

internal val SHARING: Map<String, Function> = mapOf(
    "list_mentorships" to { uid, args ->
        JSONArray(ties(uid).take(args.optInt("page_size", 200)).map { tie ->
            val them = other(tie, uid)
            val p = profile(them)
            JSONObject().put("id", tie.s("id")).put("role", if (tie.s("mentee_id") == uid) "mentee" else "mentor")
                .put("status", tie.s("status")).put("kind", tie.s("kind")).set("other_id", them)
                .put("other_name", p?.s("display_name").orEmpty()).set("other_email", emailOf(them))
                .set("other_public_key", p?.s("public_key")).set("other_signing_key", p?.s("signing_key"))
                .set("invite_expires_at", tie.s("invite_expires_at")).set("accepted_at", tie.s("accepted_at"))
        })
    },
    "create_mentor_invite" to { uid, _ -> create(uid, "invite") },
    "create_mentor_offer" to { uid, _ -> create(uid, "offer") },
    "claim_mentor_invite" to { uid, args -> claim(uid, args.getString("invite_code"), "invite") },
    "claim_mentor_offer" to { uid, args -> claim(uid, args.getString("offer_code"), "offer") },
    "answer_mentor_claim" to { uid, args -> answer(uid, args, "invite") },
    "answer_offer_claim" to { uid, args -> answer(uid, args, "offer") },
    "set_mentorship_status" to { uid, args ->
        val tie = ties(uid).find { it.s("id") == args.getString("mentorship") } ?: refuse("not_found")
        when (val status = args.getString("new_status")) {
            "ended" -> end(tie)
            "active", "paused" -> {
                if (tie.s("status") !in setOf("active", "paused")) refuse("not_active")
                tie.put("status", status)
                tell(tie)
            }
            else -> refuse("invalid_status")
        }
        null
    },
    "my_updates_by_mentorship" to { uid, args -> JSONArray(updates(uid, args)) },
    "my_updates" to { uid, args ->
        val rows = updates(uid, args)
        JSONArray().put(JSONObject().apply {
            for (k in listOf("comments", "requests", "suggestions", "claims", "accepted", "shared")) put(k, rows.sumOf { it.getInt(k) })
        })
    },
    "conversation_keep_days" to { uid, args ->
        ties(uid).find { it.s("id") == args.getString("m") }?.let { keepDays(it) } ?: JSONObject.NULL
    },
    "purge_my_old_conversation" to { uid, _ -> purge(uid); null },
    "forget_other_devices" to { uid, args ->
        drop("devices") { it.s("user_id") == uid && it.s("id") != args.optString("this_device") }
            .also { if (it.isNotEmpty()) changed("devices", "DELETE", setOf(uid)) }.size
    },
    "my_server_data" to { uid, _ ->
        JSONArray(listOf(
            held("Your profile", "profiles", "key_updated_at") { it.s("id") == uid },
            held("Phones and computers", "devices", "last_seen_at") { it.s("user_id") == uid },
            held("Sharing settings", "account_settings", null) { it.s("user_id") == uid },
            held("Mentorships", "mentorships", null) { (it.s("mentee_id") == uid || it.s("mentor_id") == uid) && it.s("status") != "ended" },
            held("Items you share", "shared_items", "updated_at") { it.s("owner_id") == uid },
            held("File parts you share", "shared_blobs", null) { it.s("owner_id") == uid },
            held("Comments you wrote", "comments", "created_at") { it.s("author_id") == uid },
            held("Requests and suggestions you sent", "mentor_notes", "created_at") { it.s("from_id") == uid },
            held("Messages you sent", "messages", "created_at") { it.s("author_id") == uid },
            held("Synced changes", "sync_changes", null) { it.s("user_id") == uid },
            held("Synced file parts", "sync_blobs", null) { it.s("user_id") == uid },
        ))
    },
    "delete_my_account" to { uid, _ ->
        rows("mentorships").filter { it.s("mentee_id") == uid || it.s("mentor_id") == uid }.forEach { end(it) }
        drop("mentorships") { it.s("mentee_id") == uid || it.s("mentor_id") == uid }
        dropItems { it.s("owner_id") == uid }
        drop("profiles") { it.s("id") == uid }
        drop("comments") { it.s("author_id") == uid }
        drop("mentor_notes") { it.s("from_id") == uid || it.s("to_id") == uid }
        drop("messages") { it.s("author_id") == uid || it.s("recipient_id") == uid }
        for (t in listOf("devices", "account_settings")) drop(t) { it.s("user_id") == uid }
        turnOffSync(uid)
        sessions.removeIf { it.user == uid }
        users.values.remove(uid)
        null
    },
)
