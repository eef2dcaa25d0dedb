package com.telvino.app.settings

import com.telvino.app.data.db.PhotoStorageSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Emits null while the source flag is set; otherwise loads the photo storage summary on the IO dispatcher.
 */
internal class PhotoStorageSummaryFlow(
    private val source: Flow<Boolean>,
    private val model: SettingsViewModel,
) : Flow<PhotoStorageSummary?> {
    override suspend fun collect(collector: FlowCollector<PhotoStorageSummary?>): Unit =
        source.collect { unavailable: Boolean ->
            val summary: PhotoStorageSummary? =
                if (unavailable) {
                    null
                } else {
                    // Only the load switches dispatcher; emit runs back in the collector's
                    // context, as Flow requires.
                    withContext(Dispatchers.IO) {
                        model.loadPhotoStorageSummary()
                    }
                }
            // One emission per source value, so a repeated false reloads rather than reusing the
            // previous summary.
            collector.emit(summary)
        }
}
