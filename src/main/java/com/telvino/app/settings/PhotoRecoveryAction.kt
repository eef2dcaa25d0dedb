package com.telvino.app.settings

import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.photo.PhotoStorageMode
import kotlinx.coroutines.CoroutineScope

private class PhotoRecoveryAction(
    private val model: SettingsViewModel,
    private val mode: PhotoStorageMode,
) : suspend CoroutineScope.() -> LoggedTrackRepository.PhotoRecoveryReport {
    /**
     * Each progress callback overwrites _dataOperationProgress with a PHOTO_RECOVERY snapshot, so
     * observers see only the latest processed and total counts.
     */
    override suspend operator fun invoke(scope: CoroutineScope): LoggedTrackRepository.PhotoRecoveryReport =
        model.loggedTrackRepository.recoverMissingPhotos(mode) { processed: Int, total: Int ->
            model._dataOperationProgress.value =
                DataOperationProgress(
                    DataOperationPhase.PHOTO_RECOVERY,
                    processed,
                    total,
                )
        }
}
