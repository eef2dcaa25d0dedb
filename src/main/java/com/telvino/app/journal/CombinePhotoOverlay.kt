/*
 * Bundles the stored photos with pending additions, deletions, adjustments and placement edits
 * into one PhotoOverlayState.
 */
package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.PendingPhotoAdd
import com.telvino.app.data.photo.PhotoAdjustments

/**
 * Each argument is passed through unchanged and in the same order to the PhotoOverlayState
 * constructor.
 */
internal fun combinePhotoOverlay(
    photos: List<LoggedTrackPhotoEntity>,
    pendingAdds: List<PendingPhotoAdd>,
    pendingDeletions: Set<Long>,
    pendingAdjustments: Map<Long, PhotoAdjustments>,
    placementEdits: PendingPhotoPlacementEdits,
): PhotoOverlayState = PhotoOverlayState(photos, pendingAdds, pendingDeletions, pendingAdjustments, placementEdits)
