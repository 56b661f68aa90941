package com.beltenix.pads.data.sharing

import org.json.JSONObject

/**
 * A mentorship request note. Its text is capped at 500 characters when read.
 */
data class MentorRequest(val text: String) {
    fun toJson(): JSONObject = JSONObject()
        .put("v", 1).put("kind", "request").put("text", text)

    companion object {
        // A missing text reads as an empty string; the 500-character cap applies only here, not in
        // toJson.
        fun fromJson(o: JSONObject) =
            MentorRequest(o.optString("text").take(500))
    }
}
