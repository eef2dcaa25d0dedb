package com.telvino.app.journal

import android.util.Log
import com.telvino.app.R
import com.telvino.app.data.gpx.DetectedTelvino
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Enregistre les réponses des questions de "Découper aux bivouacs" (action de menu)
 * et applique le découpage qui en découle au journal existant.
 *
 * @param reload `false` pour ne pas rafraîchir le listing ni rouvrir la trace.
 */
internal suspend fun JournalViewModel.finishMenuTelvinoQuestions(
    reload: Boolean,
    session: TelvinoSession.Menu,
    splitsByDayId: Map<Long, List<DetectedTelvino>>,
    outcome: TelvinoReview.Outcome,
    pausesByDayId: Map<Long, List<DetectedTelvino>>,
) {
    try {
        // Repository writes and recalibration run on IO; UI state is set only after returning.
        val entityToOpen = withContext(Dispatchers.IO) {
            val entryId = session.entry.id
            if (repository.applyTelvinoReview(
                    entryId, splitsByDayId, outcome.reviewVersion, pausesByDayId,
                )
            ) {
                // Recalibre uniquement si la revue a bien été appliquée.
                refreshAutoCalibration()
            }
            // The entry is re-read after the review is applied; a null result shows "track not
            // found" when reloading.
            repository.get(entryId)
        }
        // Without reload, the review is still applied but the listing and open track stay as they
        // are.
        if (reload) {
            refresh()
            entityToOpen?.let { openTrackInternal(it, null) }
                ?: run { _uiState.value = JournalUiState.Error(string(R.string.journal_error_track_not_found)) }
        }
    } catch (cancellation: CancellationException) {
        // Coroutine cancellation is rethrown so the catch below doesn't report it as an
        // unreadable-track error.
        throw cancellation
    } catch (exception: Exception) {
        Log.e("JournalViewModel", "Échec du découpage aux bivouacs (action de menu)", exception)
        _uiState.value = JournalUiState.Error(string(R.string.journal_error_track_unreadable))
    }
}
