/*
 * Reports whether any photo edit is still pending, so unsaved changes can be detected before
 * leaving.
 */
package com.telvino.app.journal

import com.telvino.app.data.db.PendingPhotoAdd
import com.telvino.app.data.photo.PhotoAdjustments

/**
 * True as soon as any of the six collections is non-empty; an adjustments entry mapped to null
 * still counts, since only emptiness is checked.
 */
internal suspend fun JournalViewModel.photosDirtyCheck(
    added: List<PendingPhotoAdd>,
    removedIds: Set<Long>,
    adjustments: Map<Long, PhotoAdjustments?>,
    placementEdits: PendingPhotoPlacementEdits
): Boolean = added.isNotEmpty() ||
        removedIds.isNotEmpty() ||
        adjustments.isNotEmpty() ||
        placementEdits.captions.isNotEmpty() ||
        placementEdits.shownOnMap.isNotEmpty() ||
        placementEdits.positions.isNotEmpty()
