/*
 * Stores a millisecond timestamp as a Long under LAST_BACKUP_AT, overwriting the old one.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLastBackupAtMillis(preferences: MutablePreferences, millis: Long) {
    preferences[SettingsPreferences.Keys.LAST_BACKUP_AT] = millis
}
