package com.beltenix.pads.domain

/**
 * Suggestions offered when defining a relationship's role. A suggestion list only, not
 * a closed menu.
 */
val ROLE_SUGGESTIONS = listOf(
    "Parent",
    "Partner",
    "Son or daughter",
    "Friend",
    "Colleague",
    "Neighbour",
    "Carer",
    "Student",
)
