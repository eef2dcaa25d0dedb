/*
 * Room row for one day of a logged track, a child of logged_track through trackId. Deleting the
 * track removes its days by cascade, and the index on trackId serves both that cascade and lookups
 * by track. Because the statistics columns are nullable, a day can be stored before its figures
 * are computed.
 */
package com.telvino.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Une journée d'une trace du journal. [rawGpxFilePath] est relatif à [LoggedTrackGpxStore] ;
 * [firstPointIndex] et [lastPointIndex] bornent la journée dans ce fichier (null : tout le
 * fichier). Les champs statistiques restent null tant qu'ils n'ont pas été calculés.
 */
@Entity(
    tableName = "logged_track_day",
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
/**
 * An id of 0 lets Room assign the key on insert. logged_track_day_pace refers to this id through
 * dayId, so a day must be inserted before its pace rows.
 */
data class LoggedTrackDayEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val trackId: String,
    val dayIndex: Int,
    val rawGpxFilePath: String,
    val contentHash: String? = null,
    val startedAtMillis: Long? = null,
    val elapsedSeconds: Long? = null,
    val flatCount: Int? = null,
    val flatDistanceMeters: Double? = null,
    val flatHours: Double? = null,
    val steepCount: Int? = null,
    val steepDistanceMeters: Double? = null,
    val steepGainMeters: Double? = null,
    val steepHours: Double? = null,
    val stoppedHours: Double? = null,
    val maxElevationMeters: Double? = null,
    val lastPointElevationMeters: Double? = null,
    val elevationBackfilled: Boolean = false,
    val distanceMeters: Double? = null,
    val elevationGainMeters: Double? = null,
    val elevationLossMeters: Double? = null,
    val pausedSeconds: Double? = null,
    val firstPointIndex: Int? = null,
    val lastPointIndex: Int? = null,
    val refusedTelvinoStops: String? = null,
    val elevationAvailable: Boolean? = null,
)
