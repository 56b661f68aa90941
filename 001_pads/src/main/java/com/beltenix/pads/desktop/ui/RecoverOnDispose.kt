/*
 * Zeroes the opened key in place when the owning Compose effect is disposed.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class RecoverOnDispose(private val opened: MutableState<ByteArray?>) : DisposableEffectResult {
    override fun dispose() {
        // A null value is skipped; the state still references the zeroed array.
        opened.value?.fill(0)
    }
}
