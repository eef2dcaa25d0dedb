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
        notesEnModif: Map<Long, String>,
        ignoreEnModif: Map<Long, Boolean>,
        positionEnModif: Map<Long, PendingPosition>,
    ): PendingPhotoPlacementEdits =
        PendingPhotoPlacementEdits(
            notesEnModif,
            ignoreEnModif,
            positionEnModif,
        )
}
