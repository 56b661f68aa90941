/*
 * Forwards one Unit downstream per list received, ignoring its contents, even empty ones.
 */
package com.beltenix.pads

import kotlinx.coroutines.flow.FlowCollector

class SharingSyncMapped2Collector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        downstream.emit(Unit)
    }
}
