package com.telvino.app.data.db

import com.telvino.app.data.gpx.DaySegmentAggregate
import com.telvino.app.data.gpx.DetectedTelvino
import com.telvino.app.data.gpx.PaceBandSum

/** Une journée préparée pour l'import. */
data class PreparedDay(
    val rawGpx: String,
    val contentHash: String,
    val startedAtMillis: Long?,
    val elapsedSeconds: Long?,
    val segmentAggregate: DaySegmentAggregate,
    val maxElevationMeters: Double? = null,
    val lastPointElevationMeters: Double? = null,
    val distanceMeters: Double? = null,
    val elevationGainMeters: Double? = null,
    val elevationLossMeters: Double? = null,
    val pausedSeconds: Double? = null,
    val paceBands: List<PaceBandSum> = emptyList(),
    val bivouacs: List<DetectedTelvino> = emptyList(),
    val elevationAvailable: Boolean? = null,
)
