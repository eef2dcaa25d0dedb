/*
 * Runs missing-photo recovery in the settings model's repository for one storage mode and returns
 * the repository's recovery report.
 */
package com.telvino.app.settings

import com.telvino.app.data.db.recoverMissingPhotos
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.photo.PhotoStorageMode

internal class PhotoRecoveryAction(
    private val model: SettingsViewModel,
    private val mode: PhotoStorageMode,
) {
    /**
     * Each progress callback overwrites the model's progress value with a PHOTO_RECOVERY entry
     * carrying the processed and total counts.
     */
    suspend operator fun invoke(): LoggedTrackRepository.PhotoRecoveryReport =
        model.loggedTrackRepository.recoverMissingPhotos(mode) { processed: Int, total: Int ->
            model._dataOperationProgress.value =
                DataOperationProgress(
                    DataOperationPhase.PHOTO_RECOVERY,
                    processed,
                    total,
                )
        }
}
