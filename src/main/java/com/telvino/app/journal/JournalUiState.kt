package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackDayEntity
import com.telvino.app.data.db.LoggedTrackEntity
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.Segment

/**
 * Sealed, so an exhaustive when over the state must cover all five variants. Adding a variant
 * breaks such whens until they handle it.
 */
sealed interface JournalUiState {
    /**
     * Object variants carry no data, so a single shared instance serves every emission.
     */
    data object Loading : JournalUiState
    // Several logged tracks shown together, each paired with its parsed track.
    data class MultiTrack(
        val entries: List<Pair<LoggedTrackEntity, HikeTrack>>
    ) : JournalUiState
    // A single logged track with its per-day segments.
    data class Detail(
        val entry: LoggedTrackEntity,
        val track: HikeTrack,
        val daySegments: List<Segment>,
        val initialCursorIndex: Int? = null,
        val days: List<LoggedTrackDayEntity> = emptyList(),
        // Indices of the telvino stops along the track.
        val telvinoStopIndices: List<Int> = emptyList()
    ) : JournalUiState
    data object Overview : JournalUiState
    data class Error(val message: String) : JournalUiState
}
