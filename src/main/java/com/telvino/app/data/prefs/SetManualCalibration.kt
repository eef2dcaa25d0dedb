/*
 * Writes three plain doubles into the MANUAL speed, penalty and pause keys, unlike the AUTO and
 * SELECTION setters, which take a SpeedCalibration.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setManualCalibration(
    preferences: MutablePreferences,
    walkingSpeedKmh: Double,
    elevationGainPenaltyMetersPerKm: Double,
    pauseFractionPercent: Double
) {
    // No range check is done here, so a zero or negative speed is stored as given.
    preferences[SettingsPreferences.Keys.MANUAL_SPEED] = walkingSpeedKmh
    preferences[SettingsPreferences.Keys.MANUAL_PENALTY] = elevationGainPenaltyMetersPerKm
    preferences[SettingsPreferences.Keys.MANUAL_PAUSE] = pauseFractionPercent
}
