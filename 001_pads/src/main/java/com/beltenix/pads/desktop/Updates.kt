package com.beltenix.pads.desktop

import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Update check: asks the website's version manifest for the latest version.
 */
object Updates {
    /** Where to fetch the latest version from and send the user to. */
    const val INFO_URL = "https://vendor.example/get/app-windows.json"
    const val DOWNLOAD_PAGE = "https://vendor.example/download/"

    /** The manifest's address: `PADS_UPDATES_URL` when set, else [INFO_URL]. */
    private val infoUrl: String = System.getenv("PADS_UPDATES_URL") ?: INFO_URL

    data class Available(val version: String, val downloadUrl: String, val newer: Boolean)

    // One cached client with a 15-second call timeout.
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    }

    /** The manifest's version vs [current]; download URLs are only trusted
     *  when they stay on our own host. Null when the request fails or the
     *  manifest is unreadable. */
    suspend fun check(current: String = BuildInfo.VERSION): Available? =
        withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(
                    Request.Builder().url(infoUrl).header("User-Agent", "PADS").build(),
                ).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    val json = JSONObject(response.body?.string() ?: return@withContext null)
                    // A missing version throws, and runCatching turns that into null.
                    val version = json.getString("version")
                    val url = json.optString("url").takeIf {
                        // The trailing slash keeps out a host whose name merely begins with this
                        // one.
                        it.startsWith(URI(infoUrl).resolve("/").toString())
                    } ?: DOWNLOAD_PAGE
                    Available(version, url, isNewer(version, current))
                }
            }.getOrNull()
        }

    /** Dotted-numeric comparison: "1.3.0" > "1.2.1". Anything unparseable is not newer. */
    fun isNewer(candidate: String, current: String): Boolean {
        // Any non-numeric part, as in "1.3.0-beta", makes the whole version unparseable.
        fun parts(v: String): List<Int>? = v.trim().split('.').map { it.toIntOrNull() ?: return null }
        val a = parts(candidate) ?: return false
        val b = parts(current) ?: return false
        // Missing parts count as 0, so "1.2" equals "1.2.0", and "1.10" beats "1.9" numerically.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
