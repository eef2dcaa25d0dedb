/*
 * Adapts a stream of preference snapshots into the last backup timestamp, emitting once per
 * snapshot, repeats included.
 */
package com.telvino.app.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LastBackupAtFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(LastBackupAtFlowCollector(collector))
    }
}
