/*
 * Emits the size of each set from the source flow, so an empty set yields 0, and equal sizes
 * repeat.
 */
package com.telvino.app.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SetSizeFlow(
    private val source: Flow<Set<Any>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>): Unit =
        source.collect { set ->
            collector.emit(set.size)
        }
}
