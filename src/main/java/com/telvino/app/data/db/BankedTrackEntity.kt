package com.telvino.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Une trace planifiée rangée dans la banque. [telvinoTrackPointIndices] liste en CSV les index
 * des points de la trace où tombent les telvinos ; [elevationAvailable] vaut null tant que le
 * fichier n'a pas été examiné.
 */
@Entity(tableName = "banked_track")
data class BankedTrackEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val gpxFilePath: String,
    val telvinoTrackPointIndices: String,
    val distanceMeters: Double,
    val elevationGainMeters: Double,
    val elevationLossMeters: Double,
    val estimatedDurationMinutes: Int,
    val savedAt: Long,
    @ColumnInfo(defaultValue = "0")
    val statsVersion: Int = 0,
    val elevationAvailable: Boolean? = null,
)
