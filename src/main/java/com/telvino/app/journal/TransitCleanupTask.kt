package com.telvino.app.journal

import android.util.Log
import com.telvino.app.data.db.purgePhotoTransit

/**
 * Purge les photos restées en transit, en épargnant les chemins en cours de validation.
 * Un échec est seulement journalisé.
 */
internal class TransitCleanupTask(
    private val model: JournalViewModel,
) {
    fun run() {
        runCatching {
            // toSet() passes a snapshot of the paths being committed, which the purge must spare.
            model.repository.purgePhotoTransit(
                JournalViewModel.transitPathsBeingCommitted.toSet(),
            )
        }.onFailure { Log.w("JournalViewModel", "Nettoyage des photos en transit interrompu", it) }
    }
}
