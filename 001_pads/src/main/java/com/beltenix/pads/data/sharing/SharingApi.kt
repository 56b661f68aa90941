package com.beltenix.pads.data.sharing

import java.io.IOException
import java.net.ConnectException
import java.net.URI
import java.net.URLEncoder
import java.net.UnknownHostException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A thin client over PostgREST and GoTrue on plain `java.net`, without an SDK.
 *
 * Authentication is the mobile REST pattern: the restored [Session] supplies the bearer token, it's
 * refreshed a minute before it expires, and a 401 triggers one refresh plus a single retry.
 */
class SharingApi(
    private val baseUrl: String,
    private val apiKey: String,
    private val sessions: SessionStore,
) {
    /**
     * Serializes refreshes, so concurrent calls that find an expiring token don't each spend the
     * refresh token.
     */
    private val refreshLock = Mutex()

    /** True when this build has a sharing backend configured. */
    val enabled: Boolean get() = baseUrl.isNotBlank() && apiKey.isNotBlank()

    /** The persisted session, or null when nobody is signed in. */
    fun session(): Session? = sessions.read()

    // ---- Auth, by emailed verification code. ----------------------------------------------------

    /** Start a sign-in by emailing a code. `create_user` makes it the same call for a new address and
     *  a returning one. */
    suspend fun sendCode(email: String) {
        call(
            "POST", "/auth/v1/otp",
            JSONObject().put("email", email).put("create_user", true),
            auth = false,
        )
    }

    /**
     * Redeem the code from the email for a session, which is persisted before returning.
     *
     * When direct verification fails, the review-sign-in edge function is asked for a token to
     * verify with instead; the original error propagates when it yields none.
     */
    suspend fun verifyCode(email: String, code: String): Session {
        val reply = try {
            call(
                "POST", "/auth/v1/verify",
                JSONObject().put("type", "email").put("email", email).put("token", code),
                auth = false,
            ) as JSONObject
        } catch (e: ApiException) {
            // The code is tried once more with the returned token. If that verify fails, its own
            // error propagates, not e.
            val fromEmail = reviewCode(email, code) ?: throw e
            call(
                "POST", "/auth/v1/verify",
                JSONObject().put("type", "email").put("email", email).put("token", fromEmail),
                auth = false,
            ) as JSONObject
        }
        return sessionFrom(reply).also { sessions.write(it) }
    }

    /** Ask the review-sign-in edge function for a token to verify with. A network or server
     *  failure returns null, so the caller falls back to the original error. */
    private suspend fun reviewCode(email: String, code: String): String? {
        // ApiException is an IOException too, so a refusal from the function also yields null, not
        // only a network failure.
        val reply = (try {
            call(
                "POST", "/functions/v1/review-sign-in",
                JSONObject().put("email", email).put("code", code),
                auth = false,
            )
        } catch (e: IOException) {
            null
        }) as? JSONObject ?: return null
        // A missing or blank token counts as no token.
        return reply.optString("token").takeIf { it.isNotBlank() }
    }

    /** Sign this device out and clear its session. Local cleanup happens even when the server call
     *  fails. */
    suspend fun signOut() {
        runCatching { call("POST", "/auth/v1/logout?scope=local", JSONObject()) }
        // runCatching swallows every failure, SignedOutException included, so the session is
        // always cleared.
        sessions.clear()
    }

    /** Revoke every *other* active session for this account; the session driving the call
     *  survives. Nothing is cleared locally. */
    suspend fun signOutOthers() {
        call("POST", "/auth/v1/logout?scope=others", JSONObject())
    }

    /** An access token, refreshed first when the session is close to expiry. */
    suspend fun accessToken(): String = freshSession().accessToken

    // ---- Accessors for the realtime connection. ------------------------------------------------

    /** The backend's base URL, for the realtime upgrade. */
    val baseUrlForRealtime: String get() = baseUrl

    /** The backend key. */
    val publishableKey: String get() = apiKey

    // Builds a session from a token response; `expires_in` is in seconds.
    private fun sessionFrom(reply: JSONObject): Session {
        val user = reply.getJSONObject("user")
        return Session(
            accessToken = reply.getString("access_token"),
            refreshToken = reply.getString("refresh_token"),
            expiresAt = System.currentTimeMillis() + reply.optLong("expires_in", 3600) * 1000,
            userId = user.getString("id"),
            email = user.optString("email"),
        )
    }

    /** A current session: refreshed when it's within a minute of expiry, or always when [force]. */
    private suspend fun freshSession(force: Boolean = false): Session = refreshLock.withLock {
        val session = sessions.read() ?: throw SignedOutException()
        // Keeps a 60-second margin, so a token read here can't expire while its request is in
        // flight.
        if (!force && session.expiresAt - System.currentTimeMillis() > 60_000) return@withLock session

        val reply = try {
            // This goes through raw, not call, because call would re-enter freshSession, and the
            // Mutex is not reentrant, so the refresh would wait on its own lock forever.
            raw(
                "POST", "/auth/v1/token?grant_type=refresh_token",
                JSONObject().put("refresh_token", session.refreshToken), token = null,
            ) as JSONObject
        } catch (e: ApiException) {
            // 4xx at the token endpoint means the refresh token is dead — sign out. Any other
            // refusal is rethrown as it is.
            if (e.status in 400..499) {
                sessions.clear()
                throw SignedOutException()
            }
            throw e
        }
        sessionFrom(reply).also { sessions.write(it) }
    }

    // ---- PostgREST. ----------------------------------------------------------------------------

    /** Invoke a Postgres function exposed as `/rest/v1/rpc/<fn>`. */
    suspend fun rpc(name: String, body: JSONObject = JSONObject()): Any? =
        call("POST", "/rest/v1/rpc/$name", body)

    /** A table with its query, e.g. `"members?select=*"`. */
    suspend fun select(pathAndQuery: String): JSONArray =
        call("GET", "/rest/v1/$pathAndQuery", null) as? JSONArray ?: JSONArray()

    /**
     * @param upsert resolve a primary-key collision into an update rather than failing.
     */
    suspend fun insert(table: String, row: JSONObject, upsert: Boolean = false) {
        call(
            "POST", "/rest/v1/$table", row,
            prefer = if (upsert) "resolution=merge-duplicates,return=minimal" else "return=minimal",
        )
    }

    /** A PATCH with `return=minimal`, where nothing reads back. */
    suspend fun update(tableAndFilter: String, changes: JSONObject) {
        call("PATCH", "/rest/v1/$tableAndFilter", changes, prefer = "return=minimal")
    }

    /** A PATCH that returns the updated rows. */
    suspend fun updateReturning(tableAndFilter: String, changes: JSONObject): JSONArray =
        call("PATCH", "/rest/v1/$tableAndFilter", changes, prefer = "return=representation") as? JSONArray
            ?: JSONArray()

    suspend fun delete(tableAndFilter: String) {
        call("DELETE", "/rest/v1/$tableAndFilter", null, prefer = "return=minimal")
    }

    // ---- The request engine. -------------------------------------------------------------------

    /**
     * One request, authenticated by default, with the session refreshed up front and once more on a
     * 401. Refreshes run inside [refreshLock], so concurrent calls share a single one.
     */
    private suspend fun call(
        method: String,
        path: String,
        body: JSONObject?,
        auth: Boolean = true,
        prefer: String? = null,
    ): Any? {
        // This is checked before any session read, so an unconfigured build never reports being
        // signed out.
        if (!enabled) throw IOException("Sharing isn't set up in this build.")
        if (!auth) return raw(method, path, body, token = null, prefer = prefer)

        val session = freshSession()
        return try {
            raw(method, path, body, session.accessToken, prefer)
        } catch (e: ApiException) {
            if (e.status != 401) throw e
            // Only one retry: the forced refresh replaces the token, and a second 401 propagates
            // as an ApiException.
            raw(method, path, body, freshSession(force = true).accessToken, prefer)
        }
    }

    /** The JDK's own client: HttpURLConnection refuses PATCH, which every PostgREST update is. */
    private val http: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build() }

    private suspend fun raw(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
        prefer: String? = null,
    ): Any? = withContext(Dispatchers.IO) {
        // The trailing slash is trimmed because every path starts with "/", so a base URL ending
        // in "/" still yields a single slash.
        val request = HttpRequest.newBuilder(URI(baseUrl.trimEnd('/') + path)).apply {
            timeout(Duration.ofSeconds(30))
            header("apikey", apiKey)
            header("Accept", "application/json")
            if (token != null) header("Authorization", "Bearer $token")
            if (prefer != null) header("Prefer", prefer)
            if (body != null) header("Content-Type", "application/json")
            // Kotlin's toByteArray encodes as UTF-8, matching the JSON content type.
            this.method(
                method,
                body?.let { HttpRequest.BodyPublishers.ofByteArray(it.toString().toByteArray()) }
                    ?: HttpRequest.BodyPublishers.noBody(),
            )
        }.build()
        try {
            val response = http.send(request, HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
            val status = response.statusCode()
            val text = response.body().orEmpty()
            if (status >= 400) throw errorFrom(status, text)
            // An empty body, such as a return=minimal reply, gives null. Otherwise the result may
            // be a JSONObject, a JSONArray or a bare value, so callers cast.
            if (text.isBlank()) null else JSONTokener(text).nextValue()
        } catch (e: UnknownHostException) {
            // Only these three become OfflineException. Any other IOException passes through
            // unchanged.
            throw OfflineException()
        } catch (e: HttpTimeoutException) {
            throw OfflineException()
        } catch (e: ConnectException) {
            throw OfflineException()
        }
    }

    private fun errorFrom(status: Int, text: String): ApiException {
        // A body that isn't a JSON object leaves json null, so a 503 with an HTML page ends up
        // with code "http_503" and the generic message.
        val json = runCatching { JSONObject(text) }.getOrNull()
        // Each field is tried in order, and the first non-blank one wins.
        val code = json?.run {
            optString("message").ifBlank { optString("error_code") }.ifBlank { optString("error") }
        }.orEmpty()
        val message = json?.run {
            optString("msg").ifBlank { optString("error_description") }.ifBlank { optString("message") }
        }.orEmpty()
        return ApiException(status, code.ifBlank { "http_$status" }, message.ifBlank {
            "The sharing service said no (HTTP $status)."
        })
    }

    /** Failed before reaching the server: no network, or a server too slow to answer. Paired with
     *  [ApiException], which a server that did answer produces — so a caller can tell "retry when
     *  connected" from "the server refused, and here's why". */
    class OfflineException : IOException("PADS can't reach the sharing service. Check your connection and try again.")

    class SignedOutException : IOException("Sign in to use sharing.")

    /**
     * A refusal by the server, with its status and the error code it sent, or `http_<status>` when
     * it sent none.
     */
    class ApiException(val status: Int, val code: String, message: String) : IOException(message)

    companion object {
        /** Percent-encode a value for a PostgREST filter, so one containing `@` — an email, say —
         *  can't corrupt the query string. */
        fun eq(value: String): String =
            "eq.${URLEncoder.encode(value, "UTF-8")}"
    }
}
