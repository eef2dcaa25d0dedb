/*
 * Measures photo usage on Dispatchers.IO after a storage mode change, then asks PhotoRecompression
 * whether the two modes and the full photo count merit an offer.
 */
package com.telvino.app.settings

import com.telvino.app.data.photo.PhotoRecompression
import com.telvino.app.data.photo.PhotoStorageMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingsViewModel.offerRecompressionAfterModeChange(previousMode: PhotoStorageMode, mode: PhotoStorageMode) {
    val usage = withContext(Dispatchers.IO) { computePhotoStorageUsage() }
    if (PhotoRecompression.shouldOfferRecompressionAfterModeChange(previousMode, mode, usage.photos.fullCount, usage.recompression)) {
        // Otherwise the previous offer value is left as it was.
        _photoRecompressionOffer.value = usage.recompression
    }
}
