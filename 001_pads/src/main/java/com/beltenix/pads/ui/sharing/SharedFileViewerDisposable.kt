/*
 * When the enclosing Compose effect is disposed, calls the vault's closeAll on the container.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.DisposableEffectResult
import com.beltenix.pads.AppContainer

class SharedFileViewerDisposable(val container: AppContainer) : DisposableEffectResult {
    override fun dispose() {
        container.vault.closeAll()
    }
}
