package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.PendingPhotoAdd
import com.telvino.app.data.photo.PhotoAdjustments

/**
 * The inputs go to PhotoOverlayState unchanged, in parameter order.
 */
internal fun currentPhotos(
    photos: List<LoggedTrackPhotoEntity>,
    pending: List<PendingPhotoAdd>,
    photoDeleteMarks: Set<Long>,
    photoAdjustOverlay: Map<Long, PhotoAdjustments>,
    pendingPhotoEdits: PendingPhotoPlacementEdits,
): PhotoOverlayState = PhotoOverlayState(photos, pending, photoDeleteMarks, photoAdjustOverlay, pendingPhotoEdits)
