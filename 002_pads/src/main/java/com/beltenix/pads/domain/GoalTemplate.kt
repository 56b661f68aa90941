package com.beltenix.pads.domain

/** A starting point offered instead of a blank page. */
data class GoalTemplate(
    val id: String,
    val area: LifeArea,
    val title: String,
    val why: String,
    val firstStep: String,
    val firstHabit: String?,
)
