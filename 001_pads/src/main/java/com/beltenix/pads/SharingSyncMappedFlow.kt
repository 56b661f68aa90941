package com.beltenix.pads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each list emitted by the source to Unit. */
class SharingSyncMappedFlow(
    private val source: Flow<List<*>>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Each list, empty or not, becomes exactly one Unit emission.
        source.collect(SharingSyncMappedCollector(collector))
    }
}
