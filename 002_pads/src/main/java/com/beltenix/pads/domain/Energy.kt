/*
 * Energy levels with display labels; from returns null for unknown names.
 */
package com.beltenix.pads.domain

enum class Energy(val label: String) {
    LOW("Low"),
    MEDIUM("Medium"),
    GOOD("Good"),
    ;

    companion object {
        fun from(name: String?): Energy? = entries.firstOrNull { it.name == name }
    }
}
