package com.beltenix.pads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Syncs shared data every 15 minutes; failures are ignored. */
internal suspend fun CoroutineScope.periodicSharingSync(
    appContainer: AppContainer,
) {
    while (true) {
        // Delay comes first, so the first sync runs 15 minutes after start.
        delay(15 * 60_000L)
        runCatching { appContainer.sharing.sync() }
    }
}
