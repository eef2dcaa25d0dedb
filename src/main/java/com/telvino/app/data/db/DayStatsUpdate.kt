package com.telvino.app.data.db

import com.telvino.app.data.gpx.DaySegmentAggregate
import com.telvino.app.data.gpx.PaceBandSum

/**
 * Agrégats recalculés d'un jour de parcours, destinés à [LoggedTrackDayEntity].
 */
data class DayStatsUpdate(
    val id: Long,
    val contentHash: String,
    val startedAtMillis: Long?,
    val elapsedSeconds: Long?,
    val aggregate: DaySegmentAggregate,
    val distanceMeters: Double,
    val elevationGainMeters: Double,
    val elevationLossMeters: Double,
    val pausedSeconds: Double,
    val paceBands: List<PaceBandSum>,
    val elevationAvailable: Boolean,
)
