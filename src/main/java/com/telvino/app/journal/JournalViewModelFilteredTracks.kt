package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackEntity

/**
 * Returns the subset of [tracks] whose codes (looked up via [subtypeCodesFor]) share at least one
 * entry with [selectedCodes]; tracks without an entry are left out. Returns [tracks] unchanged when
 * the filter is empty.
 */
fun filteredTracks(
    tracks: List<LoggedTrackEntity>,
    subtypeCodesFor: Map<String, List<String>>,
    selectedCodes: Set<String>,
): List<LoggedTrackEntity> {
    // An empty filter turns filtering off and returns the same list instance rather than a copy.
    if (selectedCodes.isEmpty()) return tracks
    return tracks.filter { track ->
        val codes = subtypeCodesFor[track.id] ?: return@filter false
        codes.any { it in selectedCodes }
    }
}
