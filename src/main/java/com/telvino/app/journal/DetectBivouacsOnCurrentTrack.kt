/*
 * Builds the bivouac-detection menu result for the open track. It passes each day's points and
 * that day's refused stops, and leaves the detection itself to TelvinoReview.
 */
package com.telvino.app.journal

import com.telvino.app.data.db.refusedStops

/**
 * Computes the telvino-detect menu result for the track shown in [state], passing each day's refused
 * stops so they are not suggested again.
 */
fun detectBivouacsOnCurrentTrack(state: JournalUiState.Detail): TelvinoReview.MenuResult {
    val dayPoints = state.daySegments.map { it.points }
    // Refused stops are listed per day in days order, beside dayPoints taken from daySegments.
    val refused = state.days.map { it.refusedStops() }
    return TelvinoReview.menuResult(dayPoints, refusedStopsByDay = refused)
}
