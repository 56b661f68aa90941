package com.beltenix.pads

import kotlinx.coroutines.flow.FlowCollector

internal class AppContainerSyncFlowCollector(
    private val it: AppContainer,
) : FlowCollector<Set<String>> {
    /**
     * The set of changed tables is ignored, so any change requests a sync.
     */
    override suspend fun emit(value: Set<String>) {
        it.requestDeviceSync()
    }
}
