package com.beltenix.pads.data.sharing

import org.json.JSONObject

/**
 * A description of an offered file. [sha256] is the file's digest; it is optional in the
 * JSON and left out when blank.
 */
data class FileInfo(
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val parts: Int,
    val kind: String,
    val sha256: String = "",
) {
    /**
     * A blank sha256 is left out, and fromJson reads a missing key back as blank.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("mime", mimeType)
        .put("size", sizeBytes)
        .put("parts", parts)
        .put("kind", kind)
        .apply { if (sha256.isNotBlank()) put("sha256", sha256) }

    companion object {
        fun fromJson(o: JSONObject?): FileInfo? {
            o ?: return null
            val parts = o.optInt("parts")
            // A missing "parts" reads as 0 and is rejected, as is anything above 16.
            if (parts !in 1..16) return null
            return FileInfo(
                name = o.optString("name").take(120),
                mimeType = o.optString("mime").take(80),
                sizeBytes = o.optLong("size"),
                parts = parts,
                kind = o.optString("kind").take(10),
                sha256 = o.optString("sha256").take(64).filter { it.isLetterOrDigit() },
            )
        }
    }
}
