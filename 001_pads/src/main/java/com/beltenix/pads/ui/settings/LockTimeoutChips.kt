/*
 * Draws one selectable chip for each fixed lock-timeout choice inside a flow row. Tapping a chip
 * launches a coroutine in the given scope that stores that timeout. The highlighted chip is read
 * from the current settings state.
 */
package com.beltenix.pads.ui.settings

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.prefs.Settings
import com.beltenix.pads.ui.components.PadsChip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.LockTimeoutChips(
    scope: CoroutineScope,
    container: AppContainer,
    state: State<Settings>
) {
    // A stored timeout other than these four leaves no chip selected.
    listOf(1, 2, 5, 15).forEach { minutes ->
        PadsChip(
            label = "$minutes min",
            selected = state.value.lockTimeoutMinutes == minutes,
            onClick = { scope.launch { container.settings.setLockTimeout(minutes) } }
        )
    }
}
