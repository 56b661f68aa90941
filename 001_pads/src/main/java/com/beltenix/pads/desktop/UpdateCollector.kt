/*
 * Sends one tray notification per emitted update, except during quiet hours (21:00 to 08:00) when
 * those are enabled; the emitted Int is never read.
 */
package com.beltenix.pads.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import com.beltenix.pads.DesktopApp

import java.time.LocalTime

import kotlinx.coroutines.flow.FlowCollector

/** Sends a tray ping per relayed update, respecting quiet hours. */
internal class UpdateCollector(
    private val app: DesktopApp,
    private val trayState: TrayState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Settings are re-read on each emit, so changing quiet hours applies to the next update.
        val settings = app.settings.current()
        if (!settings.quietHoursEnabled || !quiet(LocalTime.now())) {
            trayState.sendNotification(Notification("PADS", "You have an update in PADS", Notification.Type.None))
        }
    }
}
