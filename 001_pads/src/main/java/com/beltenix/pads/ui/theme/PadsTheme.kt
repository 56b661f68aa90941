package com.beltenix.pads.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * `PadsTheme.colors` — accessor for the active [PadsColors] provided by the
 * [PadsTheme] composable.
 */
object PadsTheme {
    /**
     * Outside a PadsTheme composable this yields LightPads, the default of LocalPadsColors.
     */
    val colors: PadsColors
        @Composable @ReadOnlyComposable
        get() = LocalPadsColors.current
}
