package com.beltenix.pads.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Per-platform actions the shared screens need. The app shell provides them;
 * reading it without a provider fails.
 */
val LocalPlatformUi: ProvidableCompositionLocal<PlatformUi> = staticCompositionLocalOf<PlatformUi> {
    // Thrown at the first read outside a provider, so previews and tests must provide one too.
    error("PlatformUi is not provided")
}
