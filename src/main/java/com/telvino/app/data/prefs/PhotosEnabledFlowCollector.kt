/*
 * Forwards the PHOTOS_ENABLED entry of each snapshot, treating a missing key as true, so photos
 * start enabled.
 */
package com.telvino.app.data.prefs

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class PhotosEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[SettingsPreferences.Keys.PHOTOS_ENABLED] ?: true)
}
