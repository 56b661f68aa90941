package com.beltenix.pads.ui.settings

import androidx.compose.runtime.Composable

/**
 * Returns a launcher that opens a code scanner and hands the scanned text to [onCode],
 * or null when no scanner is available. This build has none, so it always returns null.
 */
@Composable
fun rememberCodeScanner(onCode: (String) -> Unit): (() -> Unit)? = null
