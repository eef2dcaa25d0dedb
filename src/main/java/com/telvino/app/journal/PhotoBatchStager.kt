package com.telvino.app.journal

import android.net.Uri
import com.telvino.app.data.db.LoggedTrackEntity
import com.telvino.app.data.db.StagedPhotoBatch
import com.telvino.app.data.db.stagePhotosFromPicker

/**
 * Prépare l'import des photos choisies pour [entry], en transmettant les empreintes déjà en
 * attente d'ajout ou de suppression, et publie la progression de l'import.
 */
internal class PhotoBatchStager(
    private val model: JournalViewModel,
    private val entry: LoggedTrackEntity,
    private val uris: List<Uri>,
) {
    suspend operator fun invoke(): StagedPhotoBatch {
        val repo = model.repository
        val entryId = entry.id
        val resolver = model.contentResolver
        val storageMode = model.resolvePhotoStorageMode()
        // A LinkedHashSet drops repeated hashes and keeps the order they were first seen in.
        val pendingAddHashes = model._pendingPhotoAdds.value.mapTo(LinkedHashSet()) { it.contentHash }
        val pendingDeletionHashes = model.hashesOfPendingDeletions()
        // Each callback publishes done out of uris.size, for example 3 of 10 during IMPORT.
        return repo.stagePhotosFromPicker(
            entryId,
            resolver,
            uris,
            storageMode,
            pendingAddHashes,
            pendingDeletionHashes,
        ) { done ->
            model._photoOperationProgress.value =
                PhotoOperationProgress(PhotoOperationPhase.IMPORT, done, uris.size)
        }
    }
}
