package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackEntity

/**
 * Deletes [target] from the repository by its id.
 */
suspend fun JournalViewModel.deleteTrack(target: LoggedTrackEntity) {
    // Only the id is used; other fields of target are ignored.
    repository.delete(target.id)
}
