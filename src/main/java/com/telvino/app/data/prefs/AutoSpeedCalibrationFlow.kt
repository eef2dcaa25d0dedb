/*
 * Turns each Preferences snapshot from the source flow into a SpeedCalibration read from the three
 * auto keys. Any key that is absent falls back to the matching SpeedCalibration.DEFAULT field, one
 * field at a time.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.telvino.app.data.gpx.SpeedCalibration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoSpeedCalibrationFlow(
    private val source: Flow<Preferences>,
) : Flow<SpeedCalibration> {
    override suspend fun collect(collector: FlowCollector<SpeedCalibration>) {
        // Nothing is read until this flow is collected. Each upstream emission yields one
        // calibration, even when none of these keys changed.
        source.collect { prefs ->
            collector.emit(
                SpeedCalibration(
                    walkingSpeedKmh = prefs[SettingsPreferences.Keys.AUTO_SPEED]
                        ?: SpeedCalibration.DEFAULT.walkingSpeedKmh,
                    elevationGainPenaltyMetersPerKm = prefs[SettingsPreferences.Keys.AUTO_PENALTY]
                        ?: SpeedCalibration.DEFAULT.elevationGainPenaltyMetersPerKm,
                    pauseFractionPercent = prefs[SettingsPreferences.Keys.AUTO_PAUSE]
                        ?: SpeedCalibration.DEFAULT.pauseFractionPercent,
                ),
            )
        }
    }
}
