/*
 * Filters journal tracks by tag and keeps a track when any one of its tags is selected, so
 * selected tags combine as OR.
 */
package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackEntity

/**
 * Returns the subset of [tracks] whose tags (looked up in [tagsByTrackId]) share at least one
 * entry with [selectedTags]; tracks without an entry are left out. Returns [tracks] unchanged when
 * the filter is empty.
 */
fun filteredTracks(
    tracks: List<LoggedTrackEntity>,
    tagsByTrackId: Map<String, List<String>>,
    selectedTags: Set<String>,
): List<LoggedTrackEntity> {
    // An empty filter turns filtering off and returns the same list instance rather than a copy.
    if (selectedTags.isEmpty()) return tracks
    return tracks.filter { track ->
        val tags = tagsByTrackId[track.id] ?: return@filter false
        // For example, with {a, b} selected, a track tagged [b, c] is kept and one tagged [c] is
        // dropped.
        tags.any { it in selectedTags }
    }
}
