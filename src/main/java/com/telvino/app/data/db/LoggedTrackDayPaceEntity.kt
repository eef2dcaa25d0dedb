/*
 * Pace totals per day and per slope band. The composite key (dayId, band) allows one row per band
 * for each day, and deleting the day removes its rows by cascade.
 */
package com.telvino.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey

/** Somme d'allure d'une journée dans une bande de pente (cf. `PaceBandSum`). */
@Entity(
    tableName = "logged_track_day_pace",
    primaryKeys = ["dayId", "band"],
    foreignKeys = [
        ForeignKey(
            entity = LoggedTrackDayEntity::class,
            parentColumns = ["id"],
            childColumns = ["dayId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class LoggedTrackDayPaceEntity(
    val dayId: Long,
    val band: Int,
    val segmentCount: Int,
    val distanceMeters: Double,
    val movingSeconds: Double,
)
