/*
 * Reads a track's detail and then its photos from the repository, by the entry's id, returning
 * both together.
 */
package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackDetail
import com.telvino.app.data.db.LoggedTrackEntity
import com.telvino.app.data.db.LoggedTrackPhotoEntity

/**
 * Detail may be null while photos still load; both are fetched by the entry's id.
 */
suspend fun JournalViewModel.loadDetailAndPhotos(entry: LoggedTrackEntity): Pair<LoggedTrackDetail?, List<LoggedTrackPhotoEntity>> {
    val detail = repository.openDetail(entry.id)
    val photos = repository.listPhotos(entry.id)
    return detail to photos
}
