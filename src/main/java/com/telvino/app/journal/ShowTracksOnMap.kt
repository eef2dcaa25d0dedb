package com.telvino.app.journal

import android.util.Log
import com.telvino.app.R
import com.telvino.app.data.db.LoggedTrackEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows several tracks on the map. The tracks are opened on Dispatchers.IO; any failure is
 * logged and shown as an explicit error.
 */
internal suspend fun showTracksOnMap(entriesToShow: List<LoggedTrackEntity>, viewModel: JournalViewModel) {
    // Entries that open as null are only skipped, but an exception from any one open replaces the
    // whole list with the error state.
    runCatching {
        withContext(Dispatchers.IO) { loadTracks(entriesToShow, viewModel) }
    }.onSuccess { result ->
        viewModel._uiState.value = JournalUiState.MultiTrack(result)
    }.onFailure { e ->
        Log.e("JournalViewModel", "Échec de l'affichage multi-traces sur la carte", e)
        viewModel._uiState.value = JournalUiState.Error(viewModel.string(R.string.journal_error_track_unreadable))
    }
}
