/*
 * Each collect subscribes upstream anew and relays the NON_FREE_DISABLED flag for every preference
 * snapshot it delivers.
 */
package com.telvino.app.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class NonFreeDisabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(NonFreeDisabledFlowCollector(collector))
    }
}
