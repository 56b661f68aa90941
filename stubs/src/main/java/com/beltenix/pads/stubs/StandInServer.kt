package com.beltenix.pads.stubs

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * A STAND-IN for the hosted sharing and sync backend, for development and tests only: sign-in by
 * emailed code (each code is printed to this console instead of mailed), the PostgREST subset
 * the client uses with each table's row rules, the sharing and sync_* database functions,
 * realtime on `/realtime/v1/websocket`, and the update manifest, all on one loopback port with
 * the state in memory. It holds nothing between runs.
 *
 * Point the program at it with `PADS_SHARING_URL` = [url], `PADS_SHARING_KEY` = [key] and
 * `PADS_UPDATES_URL` = [url] + [MANIFEST].
 */
class StandInServer private constructor(
    /** The publishable key every request must carry (`apikey`). */
    val key: String,
    private val manifestVersion: String,
    private val manifestUrl: String?,
) {
    private val db = Db()
    private val listeners = ConcurrentHashMap<String, Listener>()
    private val app: Javalin = Javalin.create {
        it.showJavalinBanner = false
        // A file part is about 1.05 MB of sealed text, plus its JSON.
        it.http.maxRequestSize = 4_000_000L
        // Jetty's 30 s would drop a realtime client whose 25 s heartbeat runs a little late.
        it.jetty.modifyWebSocketServletFactory { f -> f.idleTimeout = Duration.ofSeconds(60) }
    }

    /** The base address, e.g. `http://127.0.0.1:54321`. */
    val url: String get() = "http://127.0.0.1:${app.port()}"

    /** The last sign-in code "emailed" to [email] and not yet used, as a test would read it from the mail. */
    fun lastCode(email: String): String? = synchronized(db) { db.codes[email.trim().lowercase()]?.first }

    /** Moves this server's clock on, so codes, offers and tokens can expire in a test. */
    fun advanceClock(by: Duration) {
        synchronized(db) { db.skew = db.skew.plus(by) }
    }

    fun stop() {
        app.stop()
    }

    /** One realtime connection: whose it is and which tables it listens to. */
    private class Listener(val ws: WsContext) {
        var topic = ""
        var token: String? = null
        var user: String? = null
        var tables = emptySet<String>()
    }

    private fun routes() {
        app.before {
            if (it.path() != MANIFEST && it.header("apikey") != key) {
                throw ApiError(401, JSONObject().put("message", "Invalid API key"))
            }
        }
        app.post("/auth/v1/otp") { ctx -> serve(ctx) { sendCode(body(ctx)) } }
        app.post("/auth/v1/verify") { ctx -> serve(ctx) { verify(body(ctx)) } }
        app.post("/auth/v1/token") { ctx ->
            serve(ctx) {
                if (ctx.queryParam("grant_type") != "refresh_token") authError(400, "unsupported_grant_type", "Unsupported grant type")
                refresh(body(ctx))
            }
        }
        app.post("/auth/v1/logout") { ctx ->
            serve(ctx) {
                val token = ctx.header("Authorization")?.removePrefix("Bearer ")
                val session = sessions.find { it.access == token && it.expires > now() }
                    ?: authError(401, "bad_jwt", "invalid JWT: the token is expired or revoked")
                if (ctx.queryParam("scope") == "others") {
                    sessions.removeIf { it.user == session.user && it !== session }
                } else {
                    sessions.remove(session)
                }
                null
            }
        }
        // The review-account shortcut: this stand-in has no review accounts, so never a token.
        app.post("/functions/v1/review-sign-in") { ctx -> serve(ctx) { JSONObject().put("token", "") } }

        app.post("/rest/v1/rpc/{fn}") { ctx ->
            val fn = SHARING[ctx.pathParam("fn")] ?: SYNC[ctx.pathParam("fn")]
                ?: refuse("Could not find the function public.${ctx.pathParam("fn")}", 404, "PGRST202")
            serve(ctx) { fn(this, uid(ctx), body(ctx)) }
        }
        app.get("/rest/v1/{table}") { ctx -> serve(ctx) { select(ctx.pathParam("table"), uid(ctx), ctx.queryParamMap()) } }
        app.post("/rest/v1/{table}") { ctx ->
            val upsert = ctx.header("Prefer").orEmpty().contains("resolution=merge-duplicates")
            serve(ctx, 201) { insert(ctx.pathParam("table"), uid(ctx), body(ctx), upsert) }
        }
        app.patch("/rest/v1/{table}") { ctx ->
            serve(ctx) {
                update(ctx.pathParam("table"), uid(ctx), ctx.queryParamMap(), body(ctx))
                    .takeIf { ctx.header("Prefer").orEmpty().contains("return=representation") }
            }
        }
        app.delete("/rest/v1/{table}") { ctx -> serve(ctx) { delete(ctx.pathParam("table"), uid(ctx), ctx.queryParamMap()) } }

        app.get(MANIFEST) { ctx ->
            ctx.contentType("application/json")
                .result(JSONObject().put("version", manifestVersion).put("url", manifestUrl ?: "$url/download/").toString())
        }

        app.ws("/realtime/v1/websocket") { ws ->
            ws.onConnect { ctx ->
                if (ctx.queryParam("apikey") != key) ctx.closeSession(4001, "Invalid API key")
                else listeners[ctx.sessionId()] = Listener(ctx)
            }
            ws.onMessage { ctx -> listeners[ctx.sessionId()]?.let { heard(it, JSONObject(ctx.message())) } }
            ws.onClose { ctx -> listeners.remove(ctx.sessionId()) }
        }

        app.exception(ApiError::class.java) { e, ctx -> ctx.status(e.status).contentType("application/json").result(e.body.toString()) }
        app.exception(JSONException::class.java) { e, ctx ->
            ctx.status(400).contentType("application/json")
                .result(JSONObject().put("code", "PGRST102").put("message", e.message).toString())
        }
        app.exception(Exception::class.java) { e, ctx ->
            e.printStackTrace()
            ctx.status(500).contentType("application/json").result(JSONObject().put("message", e.toString()).toString())
        }
    }

    private fun body(ctx: Context) = JSONObject(ctx.body().ifBlank { "{}" })

    /** The caller's user id from a live access token; an expired, revoked or missing one answers 401. */
    private fun Db.uid(ctx: Context): String =
        userOf(ctx.header("Authorization")?.removePrefix("Bearer "))
            ?: throw ApiError(401, JSONObject().put("code", "PGRST301").put("message", "JWT expired"))

    /**
     * Runs [work] under the store's lock and answers with its result: null is an empty reply
     * (204, or [created]), anything else JSON. Then tells realtime listeners what changed.
     */
    private fun serve(ctx: Context, created: Int = 204, work: Db.() -> Any?) {
        val (result, changes) = synchronized(db) {
            db.changes.clear()
            db.work() to db.changes.toList()
        }
        when (result) {
            null, Unit -> ctx.status(created)
            is String -> ctx.contentType("application/json").result(JSONObject.quote(result))
            else -> ctx.contentType("application/json").result(result.toString())
        }
        deliver(changes)
    }

    // ---- Auth by emailed code ------------------------------------------------------------------

    private fun Db.sendCode(b: JSONObject): Any? {
        val email = b.optString("email").trim().lowercase()
        if ('@' !in email) authError(400, "validation_failed", "Unable to validate email address: invalid format")
        users.getOrPut(email) { uuid() }
        val code = digits(6)
        codes[email] = code to now().plus(Duration.ofHours(1))
        println("[stand-in] sign-in code for $email: $code")
        return null
    }

    private fun Db.verify(b: JSONObject): JSONObject {
        val email = b.optString("email").trim().lowercase()
        val sent = codes[email]
        if (b.optString("type") != "email" || sent == null || sent.first != b.optString("token") || sent.second < now()) {
            authError(403, "otp_expired", "Token has expired or is invalid")
        }
        codes.remove(email)
        val session = Session(users.getValue(email), token(), token(), now().plus(TOKEN_LIFE))
        sessions += session
        return tokens(session)
    }

    /** Rotates both tokens; a used or revoked refresh token is refused. */
    private fun Db.refresh(b: JSONObject): JSONObject {
        val session = sessions.find { it.refresh == b.optString("refresh_token") }
            ?: authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        session.access = token()
        session.refresh = token()
        session.expires = now().plus(TOKEN_LIFE)
        return tokens(session)
    }

    private fun Db.tokens(s: Session) = JSONObject()
        .put("access_token", s.access).put("token_type", "bearer").put("expires_in", TOKEN_LIFE.seconds)
        .put("expires_at", s.expires.epochSecond).put("refresh_token", s.refresh)
        .put("user", JSONObject().put("id", s.user).put("email", emailOf(s.user)))

    // ---- Realtime (Phoenix channels, as the hosted service speaks them) ------------------------

    private fun heard(l: Listener, m: JSONObject) {
        val ref = m.opt("ref")
        when (m.optString("event")) {
            "heartbeat" -> reply(l, "phoenix", ref, "ok")
            "phx_join" -> {
                val payload = m.optJSONObject("payload") ?: JSONObject()
                val token = payload.optString("access_token")
                val user = synchronized(db) { db.userOf(token) }
                    ?: return reply(l, m.optString("topic"), ref, "error", JSONObject().put("reason", "invalid access token"))
                val wanted = payload.optJSONObject("config")?.optJSONArray("postgres_changes")
                l.topic = m.optString("topic")
                l.token = token
                l.user = user
                l.tables = (0 until (wanted?.length() ?: 0)).map { wanted!!.getJSONObject(it).optString("table") }.toSet()
                reply(l, l.topic, ref, "ok")
            }
            "access_token" -> {
                val token = m.optJSONObject("payload")?.optString("access_token")
                val user = synchronized(db) { db.userOf(token) } ?: return l.ws.closeSession(4001, "invalid access token")
                l.token = token
                l.user = user
            }
            "phx_leave" -> {
                l.tables = emptySet()
                reply(l, l.topic, ref, "ok")
            }
        }
    }

    private fun reply(l: Listener, topic: String, ref: Any?, status: String, response: JSONObject = JSONObject()) = send(
        l,
        JSONObject().put("topic", topic).put("event", "phx_reply").put("ref", ref ?: JSONObject.NULL)
            .put("payload", JSONObject().put("status", status).put("response", response)),
    )

    private fun send(l: Listener, m: JSONObject) {
        synchronized(l) { runCatching { l.ws.send(m.toString()) } }
    }

    /** Sends each change to every listener that is a party to it and listens to its table; a
     *  listener whose token has since expired or been revoked is closed, to reconnect afresh. */
    private fun deliver(changes: List<Change>) {
        if (changes.isEmpty()) return
        for (l in listeners.values) {
            val mine = changes.filter { l.user in it.parties && (it.table in l.tables || "*" in l.tables) }
            if (mine.isEmpty()) continue
            if (synchronized(db) { db.userOf(l.token) } == null) {
                l.ws.closeSession(4001, "access token expired")
                continue
            }
            for (c in mine) {
                val data = JSONObject().put("schema", "public").put("table", c.table).put("type", c.type)
                    .put("commit_timestamp", synchronized(db) { db.stamp() })
                send(l, JSONObject().put("topic", l.topic).put("event", "postgres_changes").put("ref", JSONObject.NULL)
                    .put("payload", JSONObject().put("data", data)))
            }
        }
    }

    companion object {
        /** This program's own version (BuildInfo.VERSION), offered by the manifest unless told otherwise. */
        const val VERSION = "1.2.1"
        const val DEFAULT_KEY = "pads-stand-in-key"
        const val DEFAULT_PORT = 54321

        /** Where the update manifest is served, mirroring the hosted path. */
        const val MANIFEST = "/get/app-windows.json"
        private val TOKEN_LIFE = Duration.ofHours(1)

        /**
         * Starts a server on loopback; port 0 picks a free one (read it back from [url]). The
         * manifest offers [manifestVersion] at [manifestUrl] (by default `url/download/`).
         */
        fun start(
            port: Int = 0,
            key: String = DEFAULT_KEY,
            manifestVersion: String = VERSION,
            manifestUrl: String? = null,
        ): StandInServer = StandInServer(key, manifestVersion, manifestUrl).apply {
            routes()
            app.start("127.0.0.1", port)
        }

        /** `StandInServer [port [manifestVersion [manifestUrl]]]`, e.g. `54321 1.3.0` to offer an update. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(
                args.getOrNull(0)?.toInt() ?: DEFAULT_PORT, DEFAULT_KEY,
                args.getOrNull(1) ?: VERSION, args.getOrNull(2),
            )
            println("[stand-in] PADS stand-in backend (in memory, for development and tests) on ${server.url}")
            println("[stand-in] PADS_SHARING_URL=${server.url} PADS_SHARING_KEY=${server.key} PADS_UPDATES_URL=${server.url}$MANIFEST")
        }
    }
}
