/*
 * Runs recompressFullPhotos, mirroring its (processed, total) callbacks into
 * _dataOperationProgress as PHOTO_RECOMPRESS progress, and returns the repository's
 * PhotoRecompressionReport as is.
 */
package com.telvino.app.settings

import com.telvino.app.data.db.recompressFullPhotos
import com.telvino.app.data.db.LoggedTrackRepository

internal suspend fun SettingsViewModel.recompressPhotosReport(): LoggedTrackRepository.PhotoRecompressionReport =
    loggedTrackRepository.recompressFullPhotos { processed, total ->
        _dataOperationProgress.value = DataOperationProgress(
            DataOperationPhase.PHOTO_RECOMPRESS,
            processed,
            total
        )
    }
