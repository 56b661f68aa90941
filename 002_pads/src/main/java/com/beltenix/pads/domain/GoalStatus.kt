/*
 * Goal progress states with display labels; from falls back to NOT_STARTED for unknown or null
 * names.
 */
package com.beltenix.pads.domain

enum class GoalStatus(val label: String) {
    NOT_STARTED("Not started"),
    IN_PROGRESS("In progress"),
    LATER("Later"),
    DONE("Done"),
    ;

    companion object {
        fun from(name: String?): GoalStatus = entries.firstOrNull { it.name == name } ?: NOT_STARTED
    }
}
