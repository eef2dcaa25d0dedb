package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CalibrationStatsVersionFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    /**
     * A missing key reads as version 0; one Int is emitted per Preferences update, repeats
     * included.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        source
            .collect { prefs ->
                collector.emit(prefs[SettingsPreferences.Keys.CALIBRATION_STATS_VERSION] ?: 0)
            }
}
