package com.beltenix.pads.ui.people

import androidx.compose.runtime.Composable

/**
 * No contact picker is available here, so this always returns null.
 */
@Composable
fun rememberContactPicker(
    onPicked: (name: String, phone: String) -> Unit,
    onFailed: () -> Unit,
): (() -> Unit)? = null
