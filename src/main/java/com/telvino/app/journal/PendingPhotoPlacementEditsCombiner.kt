package com.telvino.app.journal

/**
 * Réunit les modifications de placement des photos en attente en un seul
 * [PendingPhotoPlacementEdits].
 */
internal class PendingPhotoPlacementEditsCombiner {
    /**
     * Arguments are passed by position, so this order must match the PendingPhotoPlacementEdits
     * constructor.
     */
    operator fun invoke(
        captions: Map<Long, String>,
        shownOnMap: Map<Long, Boolean>,
        positions: Map<Long, PendingPosition>,
    ): PendingPhotoPlacementEdits =
        PendingPhotoPlacementEdits(
            captions,
            shownOnMap,
            positions,
        )
}
