/*
 * Maintenance passes over every photo row of the journal: purge them all, shrink FULL copies to
 * REDUCED, or restore copies whose file is missing. The last two share storeFromOriginal, which
 * finds the gallery original through PhotoOriginalResolver, rewrites the app's file atomically at
 * the row's existing path and then updates the row. Each pass reports progress after every photo
 * it handles.
 */
package com.telvino.app.data.db

import com.telvino.app.data.photo.PhotoOriginalResolver
import com.telvino.app.data.photo.PhotoRecompression
import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.data.photo.ReducedPhotoEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Supprime toutes les photos du journal, lignes et fichiers, une à une. */
suspend fun LoggedTrackRepository.purgeAllPhotos(onProgress: (current: Int, total: Int) -> Unit) {
    val photos = dao.allPhotos()
    photos.forEachIndexed { index, photo ->
        dao.deletePhoto(photo.id)
        withContext(Dispatchers.IO) { photoFile(photo).delete() }
        onProgress(index + 1, photos.size)
    }
}

/**
 * Réduit les photos FULL dont l'original est encore dans la galerie, inchangé : il est
 * réencodé en REDUCED à la place du fichier de l'app. Les autres FULL sont gardées telles quelles.
 */
suspend fun LoggedTrackRepository.recompressFullPhotos(
    onProgress: (processed: Int, total: Int) -> Unit,
): LoggedTrackRepository.PhotoRecompressionReport {
    val photos = dao.allPhotos()
    var recompressed = 0
    var kept = 0
    var alreadyReduced = 0
    photos.forEachIndexed { index, photo ->
        when {
            // REDUCED rows are only counted. For a FULL row, storeFromOriginal runs only when
            // isRecompressible passes, and it succeeds only with an unchanged original.
            photo.storageMode == PhotoStorageMode.REDUCED -> alreadyReduced++
            PhotoRecompression.isRecompressible(photo) && storeFromOriginal(photo, PhotoStorageMode.REDUCED, unchangedOnly = true) != null ->
                recompressed++
            else -> kept++
        }
        onProgress(index + 1, photos.size)
    }
    return LoggedTrackRepository.PhotoRecompressionReport(recompressed, kept, alreadyReduced)
}

/**
 * Recopie depuis la galerie, dans le mode [mode], les photos dont le fichier a disparu. Un
 * original retrouvé mais changé depuis l'ajout est recopié aussi, et compté à part.
 */
suspend fun LoggedTrackRepository.recoverMissingPhotos(
    mode: PhotoStorageMode,
    onProgress: (processed: Int, total: Int) -> Unit,
): LoggedTrackRepository.PhotoRecoveryReport {
    val photos = dao.allPhotos()
    val missingIds = missingPhotoFileIds(photos)
    val missing = photos.filter { it.id in missingIds }
    var recovered = 0
    var modified = 0
    missing.forEachIndexed { index, photo ->
        when (storeFromOriginal(photo, mode, unchangedOnly = false)?.unchanged) {
            true -> recovered++
            false -> modified++
            null -> Unit
        }
        onProgress(index + 1, missing.size)
    }
    // Not found equals missing minus recovered minus modified. Example: 5 missing, 3 recovered and
    // 1 modified leave 1.
    return LoggedTrackRepository.PhotoRecoveryReport(recovered, modified, missing.size - recovered - modified)
}

/**
 * Écrit l'original de [photo] dans le fichier de la photo, en [mode], et met la ligne à jour ;
 * rend l'original, ou null s'il est introuvable (ou changé alors que [unchangedOnly]).
 */
private suspend fun LoggedTrackRepository.storeFromOriginal(
    photo: LoggedTrackPhotoEntity,
    mode: PhotoStorageMode,
    unchangedOnly: Boolean,
): PhotoOriginalResolver.Original? {
    val original = withContext(Dispatchers.IO) {
        val found = PhotoOriginalResolver.find(context.contentResolver, photo)
        // Returning null here leaves the file untouched, and the outer ?: return null then skips
        // the row update.
        if (found == null || (unchangedOnly && !found.unchanged)) return@withContext null
        val bytes = if (mode == PhotoStorageMode.REDUCED) ReducedPhotoEncoder.encode(found.bytes) else found.bytes
        writeAtomically(photoFile(photo), bytes)
        found
    } ?: return null
    // filePath stays the same. Only the mode and the original's uri change, and only after the
    // file was written.
    dao.updatePhotoFile(photo.id, photo.filePath, mode, original.uri.toString())
    return original
}
