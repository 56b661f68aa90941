/*
 * Holds the signed-in tokens, expiry and account, and turns them into and back from JSON under
 * one-letter keys.
 */
package com.beltenix.pads.data.sharing

import org.json.JSONObject

/**
 * The signed-in session: tokens, expiry and account.
 */
data class Session(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
    val email: String
) {
    /**
     * fromJson reads these same keys, so renaming one here breaks sessions written earlier.
     */
    fun toJson() = JSONObject()
        .put("a", accessToken).put("r", refreshToken).put("e", expiresAt)
        .put("u", userId).put("m", email)

    companion object {
        // getString and getLong throw JSONException when a key is missing or has the wrong type.
        fun fromJson(o: JSONObject) = Session(
            o.getString("a"),
            o.getString("r"),
            o.getLong("e"),
            o.getString("u"),
            o.getString("m")
        )
    }
}
