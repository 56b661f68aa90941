package com.beltenix.pads.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One top-level destination in the desktop shell's tab bar. [owns] lists the routes
 * that belong to this tab.
 */
internal data class Tab(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val owns: List<String>,
)
