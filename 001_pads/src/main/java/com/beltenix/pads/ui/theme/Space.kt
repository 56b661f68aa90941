package com.beltenix.pads.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing scale on a 4dp grid, plus tap-target and tile sizes.
 */
object Space {
    /**
     * Steps grow by 4dp through s4, then widen to 24, 32 and 48.
     */
    val s1 = 4.dp
    val s2 = 8.dp
    val s3 = 12.dp
    val s4 = 16.dp
    val s5 = 24.dp
    val s6 = 32.dp
    val s7 = 48.dp

    val tapMin = 48.dp
    val tapComfort = 56.dp
    val moodTile = 96.dp
}
