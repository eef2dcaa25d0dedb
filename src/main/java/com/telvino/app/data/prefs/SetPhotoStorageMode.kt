/*
 * Saves a PhotoStorageMode by its enum constant name, so renaming a constant leaves previously
 * stored strings unmatched.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

import com.telvino.app.data.photo.PhotoStorageMode

internal fun setPhotoStorageMode(preferences: MutablePreferences, mode: PhotoStorageMode) {
    preferences[SettingsPreferences.Keys.PHOTO_STORAGE_MODE] = mode.name
}
