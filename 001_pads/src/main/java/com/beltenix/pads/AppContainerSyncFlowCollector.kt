/*
 * Requests a device sync for each emitted set; the table names themselves are ignored.
 */
package com.beltenix.pads

import kotlinx.coroutines.flow.FlowCollector

internal class AppContainerSyncFlowCollector(
    private val appContainer: AppContainer,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        appContainer.requestDeviceSync()
    }
}
