/*
 * Turns each Preferences snapshot from the source flow into a SpeedCalibration read from the three
 * selection keys, re-emitting on every upstream change. Each field falls back to
 * SpeedCalibration.DEFAULT on its own.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.telvino.app.data.gpx.SpeedCalibration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectionSpeedCalibrationFlow(
    private val source: Flow<Preferences>,
) : Flow<SpeedCalibration> {
    override suspend fun collect(collector: FlowCollector<SpeedCalibration>) {
        // If only SELECTION_SPEED is stored, the result carries that speed with the default
        // penalty and pause fraction.
        source.collect { prefs ->
            collector.emit(
                SpeedCalibration(
                    walkingSpeedKmh = prefs[SettingsPreferences.Keys.SELECTION_SPEED]
                        ?: SpeedCalibration.DEFAULT.walkingSpeedKmh,
                    elevationGainPenaltyMetersPerKm = prefs[SettingsPreferences.Keys.SELECTION_PENALTY]
                        ?: SpeedCalibration.DEFAULT.elevationGainPenaltyMetersPerKm,
                    pauseFractionPercent = prefs[SettingsPreferences.Keys.SELECTION_PAUSE]
                        ?: SpeedCalibration.DEFAULT.pauseFractionPercent,
                ),
            )
        }
    }
}
