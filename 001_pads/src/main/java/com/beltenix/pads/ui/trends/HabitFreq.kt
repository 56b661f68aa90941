package com.beltenix.pads.ui.trends

/** How often a habit was done: [done] out of [of]. */
data class HabitFreq(val name: String, val done: Int, val of: Int)
