package com.telvino.app.settings

import kotlinx.coroutines.flow.Flow

internal class SetSizeFlow(
    private val source: Flow<Set<@JvmSuppressWildcards Any>>,
) : Flow<Int> {
    /**
     * Emits one size per upstream set, including 0 for an empty set.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>): Unit =
        source.collect { set ->
            collector.emit(set.size)
        }
}
