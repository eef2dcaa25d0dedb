/*
 * Reads the last stored planning session through the view model's repository, or null when there
 * is none.
 */
package com.telvino.app.gpximport

import com.telvino.app.data.db.SavedTrackRepository

// --- active planning session ------------------------------------------------

internal suspend fun GpxImportViewModel.loadLastSession(): SavedTrackRepository.RestoredSession? {
    return repository.loadLast()
}
