/*
 * Requests a device sync hourly until cancelled; the first request waits a full hour.
 */
package com.beltenix.pads

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.delay

internal suspend fun periodicSync(appContainer: AppContainer) {
    while (true) {
        delay(60.minutes)
        appContainer.requestDeviceSync()
    }
}
