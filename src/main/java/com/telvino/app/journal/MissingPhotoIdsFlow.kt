/*
 * Wraps an id-list flow so each collection yields, per upstream list, the set of ids missing from
 * the model.
 */
package com.telvino.app.journal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MissingPhotoIdsFlow(
    private val flow: Flow<List<Long>>,
    private val model: JournalViewModel,
) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        flow.collect(MissingPhotoIdsCollector(collector, model))
    }
}
