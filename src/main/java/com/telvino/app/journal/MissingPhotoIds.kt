package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackPhotoEntity

/**
 * Identifiants des photos dont le fichier a disparu.
 */
suspend fun JournalViewModel.missingPhotoIds(
    photos: List<LoggedTrackPhotoEntity>,
): Set<Long> = repository.missingPhotoFileIds(photos)
