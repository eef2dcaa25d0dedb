/*
 * Stores the AUTO slot of a speed calibration by writing its walking speed, elevation-gain penalty
 * and pause fraction under three separate AUTO keys, overwriting earlier values.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

import com.telvino.app.data.gpx.SpeedCalibration

internal fun setAutoCalibration(preferences: MutablePreferences, calibration: SpeedCalibration) {
    preferences[SettingsPreferences.Keys.AUTO_SPEED] = calibration.walkingSpeedKmh
    preferences[SettingsPreferences.Keys.AUTO_PENALTY] = calibration.elevationGainPenaltyMetersPerKm
    preferences[SettingsPreferences.Keys.AUTO_PAUSE] = calibration.pauseFractionPercent
}
