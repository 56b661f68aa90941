package com.beltenix.pads.ui.life

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.AnchorEntity
import com.beltenix.pads.ui.AppActions

/** Adds a new anchor, or updates the one being edited, then closes the editor. */
internal class AnchorSaveTask(
    private val anchor: AnchorEntity?,
    private val container: AppContainer,
    private val actions: AppActions,
    private val text: MutableState<String>,
    private val adding: MutableState<Boolean>,
    private val editing: MutableState<AnchorEntity?>,
) {
    suspend operator fun invoke() {
        // A null `anchor` means a new anchor is being added; otherwise the existing one is updated in
        // place.
        if (anchor == null) {
            // A false result means the anchor was not added; the editor still closes below.
            if (!container.tools.addAnchor(text.value)) actions.toast("Four is plenty. Change one first.")
        } else container.tools.updateAnchor(anchor, text.value)
        // These run after either branch, including a refused add.
        adding.value = false
        editing.value = null
    }
}
