package com.beltenix.pads.data.sharing

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Exactly what a share carries: type, title, lines, replay history, area,
 * moods and, for file shares, the file metadata.
 */
data class SharedContent(
    val type: ShareType,
    val title: String,
    /** PAD lines. */
    val lines: List<String>,
    /** Replay history: "DONE" / "SKIPPED" / "" per day. */
    val days: List<String> = emptyList(),
    /** Life area; empty when absent. */
    val area: String = "",
    /**
     * Replay moods: "GREAT" / "OK" / "FLAT" / "BAD" / "" (nothing logged), one
     * per day. Empty (and omitted from the wire) when nothing logged a mood.
     */
    val moods: List<String> = emptyList(),
    /** Metadata for type [ShareType.FILE]; null otherwise. */
    val file: FileInfo? = null,
) {
    /**
     * The hash is taken over this string, so adding or renaming a key, or changing any value,
     * changes the hash of every share.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("v", 1)
        .put("type", type.wire)
        .put("title", title)
        .put("area", area)
        .put("lines", JSONArray(lines))
        .put("days", JSONArray(days))
        .also {
            // Left out when empty, so a share with no moods carries no "moods" key at all.
            if (moods.isNotEmpty()) it.put("moods", JSONArray(moods))
        }
        .also { json -> file?.let { json.put("file", it.toJson()) } }

    /** SHA-256 of the serialized payload, as lowercase hex. */
    fun hash(): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(toJson().toString().toByteArray(Charsets.UTF_8))
        // Two hex digits per byte, negative bytes included: the 32-byte digest gives 64
        // characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private val MOODS = setOf("GREAT", "OK", "FLAT", "BAD", "")
        private val DAY_STATES = setOf("DONE", "SKIPPED", "")

        /** Returns null for an unknown type, or for a file share without its
         *  metadata. Bounds are defensive: shares are untrusted input. */
        fun fromJson(o: JSONObject): SharedContent? {
            val type = ShareType.from(o.optString("type")) ?: return null
            // Every field is capped: title 200 chars, up to 12 lines of 400 each, 31 days and
            // moods, area 40. Unknown day and mood values are dropped after the cap, so those
            // lists can come out shorter.
            val content = SharedContent(
                type = type,
                title = o.optString("title").take(200),
                lines = o.stringList("lines").take(12)
                    .map { it.take(400) },
                days = o.stringList("days").take(31)
                    .filter { it in DAY_STATES },
                area = o.optString("area").take(40),
                moods = o.stringList("moods").take(31).filter { it in MOODS },
                // Absent on non-file shares; a file share missing its metadata
                // is invalid.
                file = FileInfo.fromJson(o.optJSONObject("file")),
            )
            return if (type == ShareType.FILE && content.file == null) null else content
        }

        private fun JSONObject.stringList(name: String): List<String> {
            val a = optJSONArray(name) ?: return emptyList()
            // A missing or non-array field reads as an empty list.
            return (0 until a.length()).map { a.optString(it) }
        }
    }
}
