package com.beltenix.pads.ui.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Reference count of callers that want screenshots blocked (see KeepOffScreenshots).
 * The count never goes below zero.
 */
object ScreenPrivacy {
    private val _forced = MutableStateFlow(0)
    val forced: StateFlow<Int> = _forced
    fun push() {
        _forced.update { it + 1 }
    }

    /**
     * Clamped at zero, so an unmatched pop leaves zero and the next push counts one.
     */
    fun pop() {
        _forced.update { (it - 1).coerceAtLeast(0) }
    }
}
