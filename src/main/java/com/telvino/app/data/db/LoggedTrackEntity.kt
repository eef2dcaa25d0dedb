package com.telvino.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Une trace du journal ; ses journées, tags et photos sont rangés dans leurs propres tables. */
@Entity(tableName = "logged_track")
data class LoggedTrackEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val startedAt: Long,
    val contentHash: String,
    val distanceMeters: Double,
    val elevationGainMeters: Double,
    val elevationLossMeters: Double,
    val pointCount: Int,
    val estimatedDurationMinutes: Int,
    val note: String = "",
    @ColumnInfo(defaultValue = "0")
    val statsVersion: Int = 0,
    @ColumnInfo(defaultValue = "0")
    val telvinoReviewVersion: Int = 0,
)
