package com.beltenix.pads

import kotlinx.coroutines.flow.FlowCollector

internal class AppContainerSyncEmitter(
    private val appContainer: AppContainer,
) : FlowCollector<Unit> {
    /**
     * Each emitted Unit runs one immediate sync, which finishes before the next value is handled.
     */
    override suspend fun emit(value: Unit) {
        // Sync failures are swallowed so the collector keeps running.
        runCatching { appContainer.deviceSync.syncNow() }
    }
}
