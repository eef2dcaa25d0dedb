/*
 * Maps each Preferences snapshot to the set of selected track ids, which are stored as one
 * comma-joined string.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedTrackIdsFlow(
    private val source: Flow<Preferences>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // A missing key gives an empty set. Blank pieces are dropped and duplicates merge, so
        // "a,,a" yields {a}.
        source.collect { prefs ->
            collector.emit(
                prefs[SettingsPreferences.Keys.SELECTED_TRACK_IDS]
                    ?.split(",")
                    ?.filter { it.isNotBlank() }
                    ?.toSet()
                    ?: emptySet(),
            )
        }
    }
}
