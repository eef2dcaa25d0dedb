package com.telvino.app.journal

/**
 * Pending edits keyed by photo id, each map empty by default.
 */
internal data class PendingPhotoPlacementEdits(
    val captions: Map<Long, String?> = emptyMap(),
    val shownOnMap: Map<Long, Boolean> = emptyMap(),
    val positions: Map<Long, PendingPosition?> = emptyMap(),
)
