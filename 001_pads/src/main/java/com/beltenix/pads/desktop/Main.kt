package com.beltenix.pads.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import com.beltenix.pads.DesktopApp
import com.beltenix.pads.ui.DesktopPlatformUi
import com.beltenix.pads.ui.settings.ScreenPrivacy

import java.time.LocalDate
import java.time.LocalTime

import kotlinx.coroutines.delay

/** Quiet hours run from 21:00 until 08:00. */
internal fun quiet(now: LocalTime): Boolean = now.hour >= 21 || now.hour < 8

/**
 * Desktop entry point: a tray icon and the main window around [DesktopApp].
 */
fun main() {
    // Clear any files left in the open folder from a previous run.
    DesktopPaths.open.listFiles()?.forEach { it.delete() }
    // The open folder is emptied before the app is built, so files left by an earlier run are gone
    // before any vault can open.
    val app = DesktopApp()

    application {
        var visible by remember { mutableStateOf(true) }
        // The open vault's registered Back handler.
        val backHandler = remember { mutableStateOf<() -> Unit>({ }) }
        val trayState = rememberTrayState()
        // This is null until the settings flow first emits, so a close request before then quits
        // instead of staying in the tray.
        val settingsState = app.settings.settings.collectAsState(initial = null)
        val open = app.open.collectAsState()
        // Desktop platform hooks for the shared UI.
        val platformUi = remember { DesktopPlatformUi() }
        // Opens centred at 1280×840.
        val windowState = rememberWindowState(
            position = WindowPosition.Aligned(Alignment.Center),
            size = DpSize(1280.dp, 840.dp),
        )
        val settings = settingsState.value
        // Stay in the tray whenever reminders or sharing alerts are enabled and there is a tray to
        // come back from (a Linux desktop may have none).
        val keepResident = isTraySupported && (settings?.reminderEnabled == true || settings?.sharingAlerts == true)

        Tray(
            // `pads.png` sits directly under `resources/`.
            icon = painterResource("pads.png"),
            state = trayState,
            tooltip = "PADS",
            onAction = { visible = true }, // double-click the tray icon to restore
        ) {
            trayMenu(app, this@application, open.value, visible) { visible = it }
        }

        // Idle-lock timer — locks the open vault when Windows is locked or after the configured
        // stretch with no input (minutes × 60 000 ms).
        LaunchedEffect(Unit) {
            while (true) {
                // Polling every 5 s means a lock can come up to 5 s after the timeout.
                delay(5_000)
                if (app.open.value != null) {
                    // Settings are read on every tick, so a changed timeout applies at once; 5
                    // minutes gives 300 000 ms.
                    val timeoutMs = app.settings.current().lockTimeoutMinutes * 60_000L
                    // When idle time is null, only the Windows-lock check can lock the vault.
                    val idle = WindowGuard.idleMillis()
                    val leftOpen = WindowGuard.windowsLocked() || (idle != null && idle > timeoutMs)
                    if (leftOpen) app.lock()
                }
            }
        }

        // Lightweight daily reminder — it fires only while the app is running (it lives in the tray).
        // Quiet hours suppress it.
        LaunchedEffect(Unit) {
            var lastReminded: LocalDate? = null
            while (true) {
                // A 30 s poll is shorter than a minute, so no minute inside the reminder hour is
                // missed.
                delay(30_000)
                val s = app.settings.current()
                val now = LocalTime.now()
                if (!s.reminderEnabled) continue
                // This allows one reminder per day, but the date is held only in this coroutine,
                // so a restart can send a second one.
                if (lastReminded == LocalDate.now()) continue
                // With 9:15 set, the reminder fires between 9:15 and 9:59; if the app is not
                // running in that hour, that day is skipped.
                if (now.hour != s.reminderHour || now.minute < s.reminderMinute) continue
                // A reminder hour inside 21:00–08:00 never fires while quiet hours are on.
                if (s.quietHoursEnabled && quiet(now)) continue
                lastReminded = LocalDate.now()
                trayState.sendNotification(
                    Notification("PADS", "Fancy a quick check-in?", Notification.Type.None),
                )
            }
        }

        // Sync updates — while a vault is open, surface an incoming update with a tray ping (quiet
        // hours respected). Restarts when the open container changes.
        val watchedContainer = open.value
        // A change of open container cancels the old collection and starts a new one.
        LaunchedEffect(watchedContainer) {
            watchUpdates(platformUi, open, app).collect(UpdateCollector(app, trayState))
        }

        // Check for a newer PADS for Windows release a minute after startup and then once a day;
        // a newer version raises a tray ping.
        LaunchedEffect(Unit) {
            delay(60_000)
            while (true) {
                val release = Updates.check()
                // A null release, from a failed check, sends nothing and is retried a day later.
                if (release?.newer == true) {
                    trayState.sendNotification(
                        Notification("PADS", "PADS for Windows ${release.version} is ready. Open Settings › Updates.", Notification.Type.None),
                    )
                }
                // 24 × 60 × 60 000 = 86 400 000 ms.
                delay(24 * 60 * 60_000L)
            }
        }

        Window(
            onCloseRequest = {
                // Stay in the tray but lock the vault first; quit fully otherwise.
                if (keepResident) {
                    visible = false
                    app.lock()
                } else {
                    quit(app, this@application)
                }
            },
            title = "PADS",
            visible = visible,
            state = windowState,
            icon = painterResource("pads.png"),
            // Intercept the back-navigation keys to pop the open vault's sub-views.
            onPreviewKeyEvent = { event -> previewKey(app, backHandler, event) },
        ) {
            // With settings still null, the window stays private.
            val allowScreens = settingsState.value?.allowScreenshots == true
            val forced by ScreenPrivacy.forced.collectAsState()
            // Keep the window private from screen capture unless recording is allowed and nothing forces it.
            LaunchedEffect(allowScreens, forced) {
                // Any forced count above zero overrides the allow setting.
                WindowGuard.setPrivate(window, !allowScreens || forced > 0)
            }
            windowContent(app = app, platformUi = platformUi, settingsState = settingsState, windowVisible = visible, backHandler = backHandler)
        }
    }
}

/** Locks the vault, clears the open folder and exits the application. */
internal fun quit(app: DesktopApp, scope: ApplicationScope) {
    // The vault is locked before the open folder is cleared and the app exits.
    app.lock()
    DesktopPaths.open.listFiles()?.forEach { it.delete() }
    scope.exitApplication()
}
