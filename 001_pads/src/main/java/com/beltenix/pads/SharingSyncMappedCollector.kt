/*
 * Used by SharingSyncMappedFlow to send one Unit downstream per list, ignoring contents.
 */
package com.beltenix.pads

import kotlinx.coroutines.flow.FlowCollector

class SharingSyncMappedCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        downstream.emit(Unit)
    }
}
