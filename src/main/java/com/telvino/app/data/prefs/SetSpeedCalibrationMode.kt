/*
 * Saves the chosen SpeedCalibrationMode by its enum constant name under the MODE key.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSpeedCalibrationMode(preferences: MutablePreferences, mode: SpeedCalibrationMode) {
    preferences[SettingsPreferences.Keys.MODE] = mode.name
}
