package com.beltenix.pads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Syncs sharing on every emission; failures are ignored. */
class SharingSyncCollector(
    private val scope: CoroutineScope,
    private val appContainer: AppContainer,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // A failed sync is swallowed so collection continues with later emissions.
        scope.runCatching { appContainer.sharing.sync() }
    }
}
