/*
 * Forwards, for each preferences snapshot, the stored photo storage mode read by exact enum name.
 * So a caller can tell an explicit user decision from no decision at all.
 */
package com.telvino.app.data.prefs

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import com.telvino.app.data.photo.PhotoStorageMode

/**
 * An unset mode and an unrecognised stored name both arrive as null.
 */
class PhotoStorageModeDecisionCollector(
    private val collector: FlowCollector<PhotoStorageMode?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stored names must match enum constants exactly, case included.
        val raw = value[SettingsPreferences.Keys.PHOTO_STORAGE_MODE]
        // An unknown stored name yields null instead of failing
        collector.emit(raw?.let { runCatching { PhotoStorageMode.valueOf(it) }.getOrNull() })
    }
}
