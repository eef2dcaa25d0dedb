/*
 * Maps each preferences snapshot to the stored speed calibration mode, read by exact enum name. An
 * unset or unknown value becomes MANUAL, so collectors always get a mode.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpeedCalibrationModeFlow(
    private val source: Flow<Preferences>,
) : Flow<SpeedCalibrationMode> {
    /**
     * Each Preferences emission yields exactly one mode, even when the stored mode is unchanged;
     * no de-duplication happens here.
     */
    override suspend fun collect(collector: FlowCollector<SpeedCalibrationMode>) =
        source
            .collect { prefs ->
                // A missing or unrecognised stored mode falls back to MANUAL.
                val mode =
                    prefs[SettingsPreferences.Keys.MODE]
                        ?.let { runCatching { SpeedCalibrationMode.valueOf(it) }.getOrNull() }
                        ?: SpeedCalibrationMode.MANUAL
                collector.emit(mode)
            }
}
