package com.beltenix.pads.ui.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.prefs.Settings
import com.beltenix.pads.ui.components.PadsChip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun FlowRowScope.ReminderChips(
    scope: CoroutineScope,
    container: AppContainer,
    state: State<Settings>
) {
    REMINDER_TIMES.forEach { (hour, minute) ->
        PadsChip(
            label = "%02d:%02d".format(hour, minute),
            selected = state.value.reminderHour == hour && state.value.reminderMinute == minute,
            onClick = { scope.launch { container.settings.setReminderTime(hour, minute) } }
        )
    }
}
