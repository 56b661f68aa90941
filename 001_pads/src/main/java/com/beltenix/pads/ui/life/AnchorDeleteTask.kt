/*
 * Removes one anchor through the container's tools, then clears the shared editing state so the
 * anchor editor closes.
 */
package com.beltenix.pads.ui.life

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.AnchorEntity

/** Deletes an anchor and closes the editor. */
internal class AnchorDeleteTask(
    private val container: AppContainer,
    private val anchor: AnchorEntity,
    private val editing: MutableState<AnchorEntity?>,
) {
    suspend operator fun invoke() {
        container.tools.deleteAnchor(anchor)
        // This runs only after the suspended delete returns, so a thrown failure leaves the editor
        // open.
        editing.value = null
    }
}
