/*
 * Bundles stored photo entities with pending additions, deletions by id, adjustments by id and
 * placement edits in one value.
 */
package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.PendingPhotoAdd
import com.telvino.app.data.photo.PhotoAdjustments

internal data class PhotoOverlayState(
    val photos: List<LoggedTrackPhotoEntity>,
    val pendingAdds: List<PendingPhotoAdd>,
    val pendingDeletions: Set<Long>,
    val pendingAdjustments: Map<Long, PhotoAdjustments>,
    val placementEdits: PendingPhotoPlacementEdits,
)
