package com.beltenix.pads.stubs

import org.json.JSONArray
import org.json.JSONObject

/*
 * Part of the STAND-IN backend (see StandInServer): the PostgREST subset the client uses, over
 * the tables it reads and writes directly, each with its row rules (the hosted policies).
 */

/** A row rule: may [uid] see or write this row (as it stands, or would stand after the write)? */
internal typealias Rule = Db.(uid: String, row: JSONObject) -> Boolean

internal class Table(
    val name: String,
    columns: String,
    key: String,
    val read: Rule,
    val insert: Rule? = null,
    /** Both which rows an update may touch and what they may become; null = no updates. */
    val update: Rule? = null,
    val delete: Rule? = null,
    /** Who hears of a change to a row over realtime. */
    val parties: Db.(JSONObject) -> Set<String?>,
    /** Server-set values: defaults on insert and stamps on every write. */
    val stamp: Db.(uid: String, row: JSONObject, inserting: Boolean) -> Unit = { _, _, _ -> },
    /** Checks on sizes, run on every write. */
    val limits: Db.(JSONObject) -> Unit = {},
) {
    val columns = columns.split(',')
    val key = key.split(',')

    fun column(c: String): String =
        c.also { if (it !in columns) refuse("column $name.$it does not exist", 400, "42703") }
}

/** Sealed text of one file part: 768 KB sealed and in base64, with room for the epoch prefix. */
private const val PART_CHARS = 1_100_000

/** What one person's shared files may hold on the server, in stored characters. */
private const val FILES_QUOTA = 100_000_000L

private val own: Rule = { uid, r -> r.s("user_id") == uid }
private val user: Db.(JSONObject) -> Set<String?> = { setOf(it.s("user_id")) }
private val created: Db.(String, JSONObject, Boolean) -> Unit = { _, r, inserting ->
    if (inserting && r.isNull("created_at")) r.put("created_at", stamp())
}

private fun Db.parts(r: JSONObject, most: Int) {
    if (r.optInt("part", -1) !in 0 until most || (r.s("data")?.length ?: 0) > PART_CHARS) {
        refuse("new row violates a check constraint", 400, "23514")
    }
}

/** Equal and not SQL NULL, as `=` is in a policy. */
internal fun same(a: String?, b: String?) = a != null && a == b

internal val TABLES: Map<String, Table> = listOf(
    Table(
        "profiles", "id,display_name,public_key,signing_key,key_updated_at", "id",
        read = { uid, r -> r.s("id") == uid },
        insert = { uid, r -> r.s("id") == uid },
        update = { uid, r -> r.s("id") == uid },
        // Partners read profiles through list_mentorships, so a key change is news to them.
        parties = { r -> partners(r.s("id")) + r.s("id") },
    ),
    Table(
        "devices", "id,user_id,label,key_fingerprint,last_seen_at", "id", own, own, own, own, user,
        stamp = { _, r, _ -> r.put("last_seen_at", stamp()) },
    ),
    Table("account_settings", "user_id,keep_days", "user_id", own, own, own, parties = user),
    Table(
        "shared_items",
        "id,owner_id,mentorship_id,recipient_id,item_type,permission,ciphertext,wrapped_key,version,updated_at", "id",
        read = { uid, r -> seesItem(uid, r) },
        // Only the mentee of an active tie, writing to its mentor.
        insert = { uid, r -> r.s("owner_id") == uid && same(mentorOf(r.s("mentorship_id"), uid), r.s("recipient_id")) },
        update = { uid, r -> r.s("owner_id") == uid && same(mentorOf(r.s("mentorship_id"), uid), r.s("recipient_id")) },
        delete = { uid, r -> r.s("owner_id") == uid },
        parties = { setOf(it.s("owner_id"), it.s("recipient_id")) },
        stamp = { _, r, inserting ->
            r.put("version", if (inserting) 1 else r.optInt("version") + 1).put("updated_at", stamp())
        },
    ),
    Table(
        "shared_blobs", "item_id,part,owner_id,data", "item_id,part",
        read = { uid, r -> seesItem(uid, item(r.s("item_id"))) },
        insert = { uid, r -> r.s("owner_id") == uid && item(r.s("item_id"))?.s("owner_id") == uid },
        update = { uid, r -> r.s("owner_id") == uid && item(r.s("item_id"))?.s("owner_id") == uid },
        delete = { uid, r -> r.s("owner_id") == uid },
        parties = { setOf(it.s("owner_id"), item(it.s("item_id"))?.s("recipient_id")) },
        limits = { r ->
            parts(r, 16)
            val held = rows("shared_blobs")
                .filter { it.s("owner_id") == r.s("owner_id") && !(it.s("item_id") == r.s("item_id") && it.s("part") == r.s("part")) }
                .sumOf { it.optString("data").length.toLong() }
            if (held + r.optString("data").length > FILES_QUOTA) refuse("storage_full")
        },
    ),
    Table(
        "comments", "id,item_id,author_id,ciphertext,created_at", "id",
        read = { uid, r -> seesItem(uid, item(r.s("item_id"))) },
        // The owner, or the recipient when the item allows comments.
        insert = { uid, r ->
            val item = item(r.s("item_id"))
            r.s("author_id") == uid && seesItem(uid, item) &&
                (item?.s("owner_id") == uid || item?.s("permission") == "comment")
        },
        parties = { r -> item(r.s("item_id"))?.let { setOf(it.s("owner_id"), it.s("recipient_id")) }.orEmpty() },
        stamp = { uid, r, inserting ->
            if (inserting && r.isNull("id")) r.put("id", uuid())
            created(uid, r, inserting)
        },
    ),
    Table(
        "mentor_notes", "id,mentorship_id,from_id,to_id,kind,ciphertext,status,created_at", "id",
        read = { uid, r -> r.s("from_id") == uid || r.s("to_id") == uid },
        // Requests go from the mentee to the mentor, suggestions the other way, in an active tie.
        insert = { uid, r ->
            r.s("from_id") == uid && when (r.s("kind")) {
                "request" -> same(mentorOf(r.s("mentorship_id"), uid), r.s("to_id"))
                "suggestion" -> same(menteeOf(r.s("mentorship_id"), uid), r.s("to_id"))
                else -> false
            }
        },
        update = { uid, r -> r.s("to_id") == uid },
        parties = { setOf(it.s("from_id"), it.s("to_id")) },
        stamp = { uid, r, inserting ->
            if (inserting && r.isNull("id")) r.put("id", uuid())
            if (inserting && r.isNull("status")) r.put("status", "open")
            created(uid, r, inserting)
        },
    ),
    Table(
        "messages", "id,mentorship_id,author_id,recipient_id,for_recipient,for_author,created_at,read_at", "id",
        read = { uid, r -> r.s("author_id") == uid || r.s("recipient_id") == uid },
        insert = { uid, r -> r.s("author_id") == uid && same(partnerIn(r.s("mentorship_id"), uid), r.s("recipient_id")) },
        update = { uid, r -> r.s("recipient_id") == uid },
        delete = { uid, r -> r.s("author_id") == uid },
        parties = { setOf(it.s("author_id"), it.s("recipient_id")) },
        stamp = created,
    ),
    // Device sync: the two below are written by the sync_* functions only.
    Table("sync_devices", "id,user_id,name,platform,key,status,created_at,last_seen_at", "id", own, parties = user),
    Table("sync_keys", "user_id,device_id,epoch,sealed", "device_id,epoch", own, parties = user),
    Table(
        "sync_blobs", "user_id,file_key,part,data", "user_id,file_key,part", own, own, own, own, user,
        stamp = { uid, r, inserting -> if (inserting && r.isNull("user_id")) r.put("user_id", uid) },
        limits = { parts(it, 40) },
    ),
).associateBy { it.name }

private val RESERVED = setOf("select", "order", "limit")

private fun table(name: String): Table =
    TABLES[name] ?: refuse("Could not find the table 'public.$name' in the schema cache", 404, "PGRST205")

private fun rls(t: Table): Nothing =
    refuse("new row violates row-level security policy for table \"${t.name}\"", 403, "42501")

private fun denied(t: Table): Nothing = refuse("permission denied for table ${t.name}", 403, "42501")

/** The rows of [t] that the query's filters pick and [uid] may see. */
private fun Db.pick(t: Table, uid: String, query: Map<String, List<String>>): List<JSONObject> {
    val filters = query.filterKeys { it !in RESERVED }.flatMap { (c, fs) -> fs.map { t.column(c) to it } }
    return rows(t.name).filter { r -> t.read(this, uid, r) && filters.all { (c, f) -> test(r.s(c), f) } }
}

/** One filter, `op.value`: eq, neq, in.(a,b) and is.null|true|false. SQL NULL never equals. */
private fun test(x: String?, filter: String): Boolean {
    val value = filter.substringAfter('.')
    return when (filter.substringBefore('.')) {
        "eq" -> x == value
        "neq" -> x != null && x != value
        "in" -> x != null && x in value.removePrefix("(").removeSuffix(")").split(',').map { it.trim('"') }
        "is" -> if (value == "null") x == null else x == value
        else -> refuse("unknown filter: $filter", 400, "PGRST100")
    }
}

/** `order=col[.asc|.desc][,…]`, nulls last going up and first going down, as Postgres does. */
private fun order(t: Table, spec: String): Comparator<JSONObject> = spec.split(',').map { part ->
    val c = t.column(part.substringBefore('.'))
    val down = part.substringAfter('.', "asc") == "desc"
    Comparator<JSONObject> { a, b ->
        val x = a.opt(c).takeIf { it != JSONObject.NULL }
        val y = b.opt(c).takeIf { it != JSONObject.NULL }
        val up = when {
            x == null && y == null -> 0
            x == null -> 1
            y == null -> -1
            x is Number && y is Number -> x.toDouble().compareTo(y.toDouble())
            else -> x.toString().compareTo(y.toString())
        }
        if (down) -up else up
    }
}.reduce { a, b -> a.then(b) }

internal fun Db.select(name: String, uid: String, query: Map<String, List<String>>): JSONArray {
    val t = table(name)
    var found = pick(t, uid, query)
    query["order"]?.firstOrNull()?.let { found = found.sortedWith(order(t, it)) }
    query["limit"]?.firstOrNull()?.let { found = found.take(it.toInt()) }
    val columns = query["select"]?.firstOrNull()?.takeIf { it != "*" }?.split(',')?.map { t.column(it) } ?: t.columns
    return JSONArray(found.map { r -> JSONObject().apply { columns.forEach { put(it, r.opt(it) ?: JSONObject.NULL) } } })
}

/** POST one row; with [upsert] (`resolution=merge-duplicates`) a key collision updates the sent columns. */
internal fun Db.insert(name: String, uid: String, body: JSONObject, upsert: Boolean) {
    val t = table(name)
    body.keySet().forEach { t.column(it) }
    val row = JSONObject()
    t.columns.forEach { row.put(it, body.opt(it) ?: JSONObject.NULL) }
    t.stamp(this, uid, row, true)
    val old = rows(t.name).find { r -> t.key.all { r.s(it) == row.s(it) } }
    if (old != null) {
        if (!upsert) refuse("duplicate key value violates unique constraint \"${t.name}_pkey\"", 409, "23505")
        // The existing row must be one this user may update (the USING rule), else it's a refusal.
        if (t.update == null || !t.read(this, uid, old) || !t.update.invoke(this, uid, old)) rls(t)
        write(t, uid, listOf(old), body)
        return
    }
    if (t.insert == null) denied(t)
    if (!t.insert.invoke(this, uid, row)) rls(t)
    t.limits(this, row)
    rows(t.name) += row
    changed(t.name, "INSERT", t.parties(this, row))
}

/** PATCH: the rows the filters pick that this user may update; returns them as they now stand. */
internal fun Db.update(name: String, uid: String, query: Map<String, List<String>>, changes: JSONObject): JSONArray {
    val t = table(name)
    val rule = t.update ?: denied(t)
    changes.keySet().forEach { t.column(it) }
    return JSONArray(write(t, uid, pick(t, uid, query).filter { rule(this, uid, it) }, changes))
}

private fun Db.write(t: Table, uid: String, targets: List<JSONObject>, changes: JSONObject): List<JSONObject> {
    val next = targets.map { old ->
        JSONObject(old.toString()).also { row ->
            changes.keySet().forEach { row.put(it, changes.get(it)) }
            t.stamp(this, uid, row, false)
        }
    }
    // Every new row passes the rules before any is stored (WITH CHECK).
    next.forEach { if (!t.update!!.invoke(this, uid, it)) rls(t); t.limits(this, it) }
    val list = rows(t.name)
    targets.zip(next).forEach { (old, row) ->
        list[list.indexOf(old)] = row
        changed(t.name, "UPDATE", t.parties(this, old) + t.parties(this, row))
    }
    return next
}

internal fun Db.delete(name: String, uid: String, query: Map<String, List<String>>) {
    val t = table(name)
    val rule = t.delete ?: denied(t)
    val gone = pick(t, uid, query).filter { rule(this, uid, it) }.toSet()
    if (t.name == "shared_items") return dropItems { it in gone }
    drop(t.name) { it in gone }.forEach { changed(t.name, "DELETE", t.parties(this, it)) }
}

/** Deletes shared items with their file parts and comments (the foreign keys cascade). */
internal fun Db.dropItems(where: (JSONObject) -> Boolean) {
    for (item in drop("shared_items", where)) {
        changed("shared_items", "DELETE", setOf(item.s("owner_id"), item.s("recipient_id")))
        drop("shared_blobs") { it.s("item_id") == item.s("id") }
        drop("comments") { it.s("item_id") == item.s("id") }
    }
}
