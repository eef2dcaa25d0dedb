/*
 * Saves whether photos are enabled as a boolean under PHOTOS_ENABLED.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPhotosEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[SettingsPreferences.Keys.PHOTOS_ENABLED] = enabled
}
