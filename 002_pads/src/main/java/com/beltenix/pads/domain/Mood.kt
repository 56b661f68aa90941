/*
 * Four moods with display labels; from() matches exact constant names, else null.
 */
package com.beltenix.pads.domain

/** Mood vocabulary with display labels. */
enum class Mood(val label: String) {
    GREAT("Great"),
    OK("OK"),
    FLAT("Flat"),
    BAD("Bad");

    companion object {
        fun from(name: String?): Mood? = entries.firstOrNull { it.name == name }
    }
}
