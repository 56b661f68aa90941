package com.beltenix.pads.data.sharing

import org.json.JSONObject

/**
 * A goal proposed by a mentor to a mentee.
 */
data class GoalSuggestion(
    val title: String,
    val why: String,
    val area: String,
) {
    /**
     * fromJson ignores "v" and "kind". It caps title at 120 and why at 200 characters but leaves
     * area uncapped.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("v", 1)
        .put("kind", "goal")
        .put("title", title)
        .put("why", why)
        .put("area", area)

    companion object {
        /** Tolerant of missing fields. */
        fun fromJson(o: JSONObject): GoalSuggestion = GoalSuggestion(
            title = o.optString("title").take(120),
            why = o.optString("why").take(200),
            area = o.optString("area"),
        )
    }
}
