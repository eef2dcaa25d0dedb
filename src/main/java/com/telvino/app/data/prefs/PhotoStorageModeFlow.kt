/*
 * Maps each preferences snapshot to a photo storage mode that is never null. An unset key and a
 * value matching no constant both become FULL. This differs from the decision collector, which
 * reports those same two cases as null.
 */
package com.telvino.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.telvino.app.data.photo.PhotoStorageMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps every upstream preferences snapshot to the stored photo storage mode. */
class PhotoStorageModeFlow(
    private val flow: Flow<Preferences>,
) : Flow<PhotoStorageMode> {
    override suspend fun collect(collector: FlowCollector<PhotoStorageMode>) {
        // Each upstream snapshot emits one mode, even when the mode itself did not change.
        flow.collect { prefs ->
            collector.emit(
                try {
                    // A missing key gives FULL. A name matching no constant throws, and the
                    // catch maps it to FULL, so collectors never see that exception.
                    PhotoStorageMode.valueOf(prefs[SettingsPreferences.Keys.PHOTO_STORAGE_MODE] ?: PhotoStorageMode.FULL.name)
                } catch (e: IllegalArgumentException) {
                    // Fall back to the default if the stored value is corrupted
                    PhotoStorageMode.FULL
                },
            )
        }
    }
}
