package com.beltenix.pads.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Asks for screenshots to be blocked while this is composed, by holding one count in
 * [ScreenPrivacy], and releases it when it leaves the composition.
 */
@Composable
fun KeepOffScreenshots() {
    // Keyed on Unit: one push on entering, one matching pop on leaving.
    DisposableEffect(Unit) {
        ScreenPrivacy.push()
        onDispose { ScreenPrivacy.pop() }
    }
}
