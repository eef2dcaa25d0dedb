/*
 * Turns each preferences snapshot into a SpeedCalibration made from the manual speed, climb
 * penalty and pause values. Missing keys fall back to default values. The pause default comes from
 * the SettingsPreferences instance, not from SpeedCalibration.DEFAULT.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.telvino.app.data.gpx.SpeedCalibration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ManualSpeedCalibrationFlow(
    private val source: Flow<Preferences>,
    private val settingsPreferences: SettingsPreferences,
) : Flow<SpeedCalibration> {
    override suspend fun collect(collector: FlowCollector<SpeedCalibration>) =
        source
            .collect { prefs ->
                val calibration =
                    SpeedCalibration(
                        walkingSpeedKmh =
                            prefs[SettingsPreferences.Keys.MANUAL_SPEED]
                                ?: SpeedCalibration.DEFAULT.walkingSpeedKmh,
                        elevationGainPenaltyMetersPerKm =
                            prefs[SettingsPreferences.Keys.MANUAL_PENALTY]
                                ?: SpeedCalibration.DEFAULT.elevationGainPenaltyMetersPerKm,
                        pauseFractionPercent =
                            prefs[SettingsPreferences.Keys.MANUAL_PAUSE]
                                ?: settingsPreferences.MANUAL_PAUSE_INITIAL_PERCENT,
                    )
                // One calibration is emitted per snapshot, even when nothing changed, and nothing
                // is de-duplicated here.
                collector.emit(calibration)
            }
}
