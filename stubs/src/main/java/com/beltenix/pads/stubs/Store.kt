package com.beltenix.pads.stubs

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONObject

/*
 * Part of the STAND-IN backend (see StandInServer): the in-memory state that plays the hosted
 * database and auth service. Every table is a list of JSON rows; one lock guards it all.
 */

/** A refusal sent back as the hosted service would shape it. */
internal class ApiError(val status: Int, val body: JSONObject) : RuntimeException(body.toString())

/** A database-function or table refusal: PostgREST's `{"code","message"}`, the message being the code the client checks. */
internal fun refuse(code: String, status: Int = 400, sqlState: String = "P0001"): Nothing =
    throw ApiError(status, JSONObject().put("code", sqlState).put("message", code))

/** An auth refusal: GoTrue's `{"error_code","msg"}`. */
internal fun authError(status: Int, code: String, msg: String): Nothing =
    throw ApiError(status, JSONObject().put("code", status).put("error_code", code).put("msg", msg))

/** One realtime notice: a table changed, for these users. */
internal class Change(val table: String, val type: String, val parties: Set<String>)

/** One signed-in session: rotating access and refresh tokens. */
internal class Session(val user: String, var access: String, var refresh: String, var expires: Instant)

internal class Db {
    private val tables = HashMap<String, MutableList<JSONObject>>()
    private var last = Instant.EPOCH
    private val random = SecureRandom()

    /** How far the clock runs ahead of the real one (tests move it to expire codes and tokens). */
    var skew: Duration = Duration.ZERO

    /** The one increasing sequence that numbers stored sync changes. */
    var seq = 0L

    /** Email → user id; the emailed codes by email (code, expiry); the live sessions. */
    val users = HashMap<String, String>()
    val codes = HashMap<String, Pair<String, Instant>>()
    val sessions = mutableListOf<Session>()

    /** Failed code guesses by key ("claim:<uid>", "link:<uid>"), for the hourly limit. */
    private val failures = HashMap<String, MutableList<Instant>>()

    /** What the request being served changed, for realtime once it is done. */
    val changes = mutableListOf<Change>()

    fun rows(table: String): MutableList<JSONObject> = tables.getOrPut(table) { mutableListOf() }

    /** Now, in microseconds like Postgres, and strictly increasing so created_at orders writes. */
    fun now(): Instant {
        val n = Instant.now().plus(skew).truncatedTo(ChronoUnit.MICROS)
        last = if (n > last) n else last.plus(1, ChronoUnit.MICROS)
        return last
    }

    fun stamp(at: Instant = now()): String = TIME.format(at.atOffset(ZoneOffset.UTC))

    fun uuid(): String = UUID.randomUUID().toString()

    fun token(): String = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun digits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }

    fun pick(alphabet: String, n: Int): String = (1..n).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    fun changed(table: String, type: String, parties: Set<String?>) {
        changes += Change(table, type, parties.filterNotNull().toSet())
    }

    /** Removes and returns the rows of [table] that [where] picks. */
    fun drop(table: String, where: (JSONObject) -> Boolean): List<JSONObject> {
        val gone = rows(table).filter(where)
        rows(table).removeAll(gone.toSet())
        return gone
    }

    /** The user a live access token belongs to, or null when it is unknown, revoked or expired. */
    fun userOf(token: String?): String? = sessions.find { it.access == token && it.expires > now() }?.user

    fun emailOf(user: String?): String? = users.entries.find { it.value == user }?.key

    /** Throws `too_many_attempts` once [key] has failed [GUESSES] times within the hour. */
    fun limitGuesses(key: String) {
        val hourAgo = now().minus(Duration.ofHours(1))
        val recent = failures.getOrPut(key) { mutableListOf() }.apply { removeIf { it < hourAgo } }
        if (recent.size >= GUESSES) refuse("too_many_attempts")
    }

    fun failed(key: String) {
        failures.getOrPut(key) { mutableListOf() } += now()
    }

    companion object {
        /** Postgres' JSON form of timestamptz: fixed width, so the text orders like the time. */
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx")
        const val GUESSES = 5
    }
}

/** A column's value as text, or null for SQL NULL; numbers and booleans as Postgres prints them. */
internal fun JSONObject.s(column: String): String? = if (isNull(column)) null else opt(column).toString()

/** put, with null stored as SQL NULL rather than removing the key. */
internal fun JSONObject.set(column: String, value: Any?): JSONObject = put(column, value ?: JSONObject.NULL)

/** A timestamp from the client or this store (an offset or `Z`). */
internal fun at(text: String?): Instant =
    if (text.isNullOrBlank()) Instant.EPOCH else OffsetDateTime.parse(text).toInstant()
