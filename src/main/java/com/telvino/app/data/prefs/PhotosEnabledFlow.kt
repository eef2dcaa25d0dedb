/*
 * Wraps a preference stream so collectors see only the PHOTOS_ENABLED flag, one emission for each
 * upstream snapshot.
 */
package com.telvino.app.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class PhotosEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PhotosEnabledFlowCollector(collector))
    }
}
