package com.beltenix.pads.data.sharing

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletionStage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend's realtime socket (Phoenix channels, wire version 1.0.0), reduced to what PADS
 * needs: the name of each table that changed for this account. The rows themselves are always
 * fetched again through [SharingApi], so nothing else in a change message is read.
 */
class RealtimeClient(
    private val api: SharingApi,
    private val scope: CoroutineScope,
) {
    /** Room for a burst, so a slow collector never blocks the socket. */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 64)

    /** One table name per change. */
    val events: SharedFlow<String> = _events

    private val http: HttpClient by lazy { HttpClient.newHttpClient() }
    private var job: Job? = null

    /** Connects in the background; a second call while connected or reconnecting does nothing. */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch { run() }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }

    /** Reconnects with a doubling wait (1 s up to a minute) until signed out or stopped. */
    private suspend fun run() {
        var wait = 1_000L
        while (true) {
            val joined = try {
                connect()
            } catch (e: SharingApi.SignedOutException) {
                return
            } catch (e: Exception) {
                // A cancelled job ends here too: delay below rethrows the cancellation.
                false
            }
            // A connection that got as far as the join starts the backoff over.
            if (joined) wait = 1_000L
            delay(wait)
            wait = minOf(wait * 2, 60_000L)
        }
    }

    /**
     * One connection: join the channel with every watched table, then send a heartbeat every
     * 25 s until the socket closes. True when the server accepted the join.
     */
    private suspend fun connect(): Boolean {
        var token = api.accessToken()
        val closed = CompletableDeferred<Unit>()
        val joinReply = CompletableDeferred<Boolean>()
        val listener = object : WebSocket.Listener {
            private val text = StringBuilder()

            override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                text.append(data)
                if (last) {
                    // A message that isn't JSON is skipped, not fatal.
                    runCatching { handle(JSONObject(text.toString()), joinReply, closed) }
                    text.setLength(0)
                }
                ws.request(1)
                return null
            }

            override fun onClose(ws: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
                closed.complete(Unit)
                return null
            }

            override fun onError(ws: WebSocket, error: Throwable) {
                closed.complete(Unit)
            }
        }
        val url = api.baseUrlForRealtime.trimEnd('/').replaceFirst("http", "ws") +
            "/realtime/v1/websocket?apikey=" + URLEncoder.encode(api.publishableKey, "UTF-8") + "&vsn=1.0.0"
        val ws = http.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .buildAsync(URI(url), listener)
            .await()
        try {
            var ref = 1
            val changes = JSONArray()
            TABLES.forEach {
                changes.put(JSONObject().put("event", "*").put("schema", "public").put("table", it))
            }
            ws.sendText(
                message("phx_join", JSONObject()
                    .put("config", JSONObject().put("postgres_changes", changes))
                    .put("access_token", token), ref++),
                true,
            ).await()
            // No answer within 15 s counts as a refusal, and the caller tries again later.
            val joined = withTimeoutOrNull(15_000) { joinReply.await() } ?: false
            if (!joined) return false
            while (!closed.isCompleted) {
                withTimeoutOrNull(25_000) { closed.await() }
                if (closed.isCompleted) break
                // The token is refreshed close to its expiry; the channel is told of the new one.
                val fresh = api.accessToken()
                if (fresh != token) {
                    token = fresh
                    ws.sendText(message("access_token", JSONObject().put("access_token", token), ref++), true).await()
                }
                ws.sendText(
                    JSONObject().put("topic", "phoenix").put("event", "heartbeat")
                        .put("payload", JSONObject()).put("ref", (ref++).toString()).toString(),
                    true,
                ).await()
            }
            return true
        } finally {
            ws.abort()
        }
    }

    private fun handle(m: JSONObject, joinReply: CompletableDeferred<Boolean>, closed: CompletableDeferred<Unit>) {
        val payload = m.optJSONObject("payload") ?: JSONObject()
        when (m.optString("event")) {
            // The first reply on our topic answers the join.
            "phx_reply" -> if (m.optString("topic") == TOPIC) joinReply.complete(payload.optString("status") == "ok")
            "postgres_changes" -> payload.optJSONObject("data")?.optString("table")
                ?.takeIf { it.isNotBlank() }?.let { _events.tryEmit(it) }
            // The server dropped the channel: reconnect and join again.
            "phx_error", "phx_close" -> closed.complete(Unit)
        }
    }

    private fun message(event: String, payload: JSONObject, ref: Int): String = JSONObject()
        .put("topic", TOPIC).put("event", event).put("payload", payload).put("ref", ref.toString())
        .toString()

    companion object {
        private const val TOPIC = "realtime:pads"

        /** Sharing tables, then the device-sync tables (LiveTableCollector tells them apart by the prefix). */
        private val TABLES = listOf(
            "mentorships", "profiles", "shared_items", "comments", "mentor_notes", "messages",
            "sync_changes", "sync_keys", "sync_devices",
        )
    }
}
