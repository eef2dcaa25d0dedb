/*
 * Runs the repository's purgeAllPhotos, turning its (current, total) progress callbacks into
 * PHOTO_PURGE values on _dataOperationProgress.
 */
package com.telvino.app.settings

import com.telvino.app.data.db.purgeAllPhotos

internal suspend fun SettingsViewModel.photoPurgeAction() {
    loggedTrackRepository.purgeAllPhotos { current, total ->
        _dataOperationProgress.value = DataOperationProgress(
            DataOperationPhase.PHOTO_PURGE,
            current,
            total
        )
    }
}
