/*
 * Saves a new keep period through the sharing layer, then updates screen state, toasts and bumps
 * the reload counter; failures only toast.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.ui.AppActions

suspend fun applyKeepDays(
    container: AppContainer,
    days: Int?,
    actions: AppActions,
    keep: MutableState<Int?>,
    reload: MutableIntState
) {
    runCatching { container.sharing.setKeepDays(days) }
        .onSuccess {
            // Set only after the call succeeds, so a failed save leaves the shown value unchanged.
            keep.value = days
            actions.toast(
                if (days == null) "Kept until the mentorship ends"
                else "Older than $days days is deleted"
            )
            reload.value++
        }
        .onFailure { actions.toast(explain(it)) }
}
