package com.beltenix.pads.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/**
 * Loads the Lexend faces (light, regular, medium, semibold) from the
 * bundled fonts/ resources.
 */
object PadsFonts {
    /**
     * Built on first read and then shared. Every style in PadsTypography reaches it through the
     * top-level lexend getter.
     */
    val lexend: FontFamily by lazy {
        FontFamily(
            Font("fonts/lexend_light.ttf", FontWeight.Light),
            Font("fonts/lexend_regular.ttf", FontWeight.Normal),
            Font("fonts/lexend_medium.ttf", FontWeight.Medium),
            Font("fonts/lexend_semibold.ttf", FontWeight.SemiBold),
        )
    }
}
