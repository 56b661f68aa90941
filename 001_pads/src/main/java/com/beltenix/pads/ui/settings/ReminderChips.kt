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

/**
 * The reminder times offered, as (hour, minute): the default 08:30 first, and none inside the
 * quiet hours (21:00–08:00), where a reminder would never fire.
 */
internal val REMINDER_TIMES: List<Pair<Int, Int>> = listOf(8 to 30, 12 to 30, 17 to 30, 20 to 30)

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ReminderChips(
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
