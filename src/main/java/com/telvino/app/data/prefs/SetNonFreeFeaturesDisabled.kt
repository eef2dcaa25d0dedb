/*
 * Saves a boolean under NON_FREE_DISABLED in the given preferences, overwriting any earlier flag.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setNonFreeFeaturesDisabled(preferences: MutablePreferences, disabled: Boolean) {
    preferences[SettingsPreferences.Keys.NON_FREE_DISABLED] = disabled
}
