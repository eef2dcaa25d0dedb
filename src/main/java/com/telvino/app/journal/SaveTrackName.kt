/*
 * Renames a stored track through the repository.
 */
package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackEntity

suspend fun JournalViewModel.saveTrackName(entry: LoggedTrackEntity, trimmed: String) {
    // The caller passes an already trimmed name, and it is stored as given.
    repository.rename(entry.id, trimmed)
}
