/*
 * Saves a calibration with its track ids: the three numbers go under SELECTION keys and the ids go
 * in as one string.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

import com.telvino.app.data.gpx.SpeedCalibration

internal fun setSelectionCalibration(
    preferences: MutablePreferences,
    calibration: SpeedCalibration,
    trackIds: Set<String>
) {
    preferences[SettingsPreferences.Keys.SELECTION_SPEED] = calibration.walkingSpeedKmh
    preferences[SettingsPreferences.Keys.SELECTION_PENALTY] = calibration.elevationGainPenaltyMetersPerKm
    preferences[SettingsPreferences.Keys.SELECTION_PAUSE] = calibration.pauseFractionPercent
    // Ids are comma-joined without escaping, so {"a","b"} becomes "a,b", and an id that contains a
    // comma looks the same as two ids.
    preferences[SettingsPreferences.Keys.SELECTED_TRACK_IDS] = trackIds.joinToString(",")
}
