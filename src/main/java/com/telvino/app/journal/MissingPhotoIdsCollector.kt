/*
 * Maps each emitted list of photo ids to the set of ids whose model lookup returns null, then
 * forwards that set.
 */
package com.telvino.app.journal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class MissingPhotoIdsCollector(
    private val collector: FlowCollector<Set<Long>>,
    private val model: JournalViewModel,
) : FlowCollector<List<Long>> {
    override suspend fun emit(value: List<Long>) {
        val missing = withContext(Dispatchers.IO) {
            // Lookups run on the IO dispatcher; duplicate ids collapse into one entry.
            value.filter { id -> model.getPhotoById(id) == null }.toSet()
        }
        collector.emit(missing)
    }
}
