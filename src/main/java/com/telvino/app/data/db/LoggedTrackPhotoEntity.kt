/*
 * Room row for a photo attached to a logged track. The row is deleted with its track by cascade
 * and is indexed on trackId. Rotation and crop are stored as flat columns: adjustments assembles
 * them into a PhotoAdjustments, and withAdjustments writes one back into the columns. The
 * ColumnInfo defaults are the SQL DEFAULT values SQLite uses when a column is not supplied.
 */
package com.telvino.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.telvino.app.data.photo.NormalizedCropRect
import com.telvino.app.data.photo.PhotoAdjustments
import com.telvino.app.data.photo.PhotoStorageMode

/**
 * Une photo rattachée à une trace du journal. [filePath] est le fichier de l'app qui la garde ;
 * [positionPointIndex] la place sur la trace. Le recadrage n'existe que si ses quatre bords sont
 * renseignés.
 */
@Entity(
    tableName = "logged_track_photo",
    foreignKeys = [
        ForeignKey(
            entity = LoggedTrackEntity::class,
            parentColumns = ["id"],
            childColumns = ["trackId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("trackId")],
)
data class LoggedTrackPhotoEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val trackId: String,
    val filePath: String,
    val addedAtMillis: Long,
    val takenAtMillis: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val positionPointIndex: Int? = null,
    val positionApproximate: Boolean = false,
    val contentHash: String,
    val sourceDisplayName: String? = null,
    val sourceRelativePath: String? = null,
    val sourceDateTakenMillis: Long? = null,
    val takenAtZoneCertain: Boolean? = null,
    @ColumnInfo(defaultValue = "'FULL'")
    val storageMode: PhotoStorageMode = PhotoStorageMode.FULL,
    val lastResolvedUri: String? = null,
    @ColumnInfo(defaultValue = "0")
    val rotationQuarterTurns: Int = 0,
    val cropLeft: Float? = null,
    val cropTop: Float? = null,
    val cropRight: Float? = null,
    val cropBottom: Float? = null,
    val caption: String? = null,
    @ColumnInfo(defaultValue = "1")
    val shownOnMap: Boolean = true,
) {
    /** Rotation et recadrage enregistrés, sous la forme qu'utilise l'affichage. */
    val adjustments: PhotoAdjustments
        get() = PhotoAdjustments(
            rotationQuarterTurns = rotationQuarterTurns,
            cropRect = if (cropLeft != null && cropTop != null && cropRight != null && cropBottom != null) {
                // All four edges must be non-null. With cropLeft, cropTop and cropRight set but
                // cropBottom null, the photo reads as uncropped.
                NormalizedCropRect(cropLeft, cropTop, cropRight, cropBottom)
            } else {
                null
            },
        )

    /**
     * Stores the normalized rotation rather than the raw count. A null cropRect clears all four
     * edges, so the all-or-none rule that adjustments relies on still holds after writing.
     */
    fun withAdjustments(adjustments: PhotoAdjustments): LoggedTrackPhotoEntity = copy(
        rotationQuarterTurns = adjustments.normalizedRotationQuarterTurns,
        cropLeft = adjustments.cropRect?.left,
        cropTop = adjustments.cropRect?.top,
        cropRight = adjustments.cropRect?.right,
        cropBottom = adjustments.cropRect?.bottom,
    )
}
