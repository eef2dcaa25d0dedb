package com.telvino.app.data.db

import com.telvino.app.data.photo.PhotoAdjustments
import com.telvino.app.data.photo.PhotoSourceMetadata
import com.telvino.app.data.photo.PhotoStorageMode

/**
 * A photo staged but not yet recorded. The photo image lives in transit storage
 * at [transitPath].
 */
data class PendingPhotoAdd(
    val displayId: Long,
    val transitPath: String,
    val contentHash: String,
    val stagedAtMillis: Long,
    val takenAtMillis: Long?,
    val latitude: Double?,
    val longitude: Double?,
    val positionPointIndex: Int?,
    val positionApproximate: Boolean,
    val takenAtZoneCertain: Boolean?,
    val source: PhotoSourceMetadata,
    val storageMode: PhotoStorageMode = PhotoStorageMode.FULL,
    val sourceUri: String? = null,
    val adjustments: PhotoAdjustments = PhotoAdjustments.NONE,
    val caption: String? = null,
    val shownOnMap: Boolean = true,
)
