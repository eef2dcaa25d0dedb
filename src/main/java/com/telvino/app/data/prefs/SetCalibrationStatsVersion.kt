/*
 * Records an integer version under CALIBRATION_STATS_VERSION in the given preferences, replacing
 * any previous value.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCalibrationStatsVersion(preferences: MutablePreferences, version: Int) {
    preferences[SettingsPreferences.Keys.CALIBRATION_STATS_VERSION] = version
}
