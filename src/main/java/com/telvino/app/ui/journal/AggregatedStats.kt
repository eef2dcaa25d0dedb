package com.telvino.app.ui.journal

import com.telvino.app.data.gpx.RealDurationCalculator
import com.telvino.app.data.gpx.TrackStats

/**
 * Stats fusionnées et durée agrégée.
 */
internal data class AggregatedStats(
    val stats: TrackStats,
    val duration: RealDurationCalculator.AggregatedDuration,
)
