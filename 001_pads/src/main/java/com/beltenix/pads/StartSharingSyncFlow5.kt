/*
 * Turns phone-list updates into content-free signals, so a consumer can react to each change
 * without reading the lists.
 */
package com.beltenix.pads

import com.beltenix.pads.data.sharing.Phone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits [Unit] for every list emitted by [upstream]. */
internal class StartSharingSyncFlow5(
    private val upstream: Flow<List<Phone>>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Every collect call subscribes to upstream again and wraps each item in a fresh
        // Collector; emit suspends until downstream returns, so a slow consumer holds back
        // upstream.
        upstream.collect { Collector<List<Phone>>(collector).emit(it) }
    }

    private class Collector<in T>(
        private val downstream: FlowCollector<Unit>,
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // An empty list still produces one Unit.
            downstream.emit(Unit)
        }
    }
}
