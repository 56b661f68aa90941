/*
 * Stores the entered name in settings, then shows a toast once the suspend write returns.
 */
package com.beltenix.pads.ui.settings

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.ui.AppActions

internal suspend fun saveName(
    container: AppContainer,
    actions: AppActions,
    name: MutableState<String>
) {
    container.settings.setName(name.value)
    actions.toast("Saved")
}
