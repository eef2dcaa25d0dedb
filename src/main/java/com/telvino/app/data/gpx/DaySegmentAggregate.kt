/*
 * Condenses a day's segments into the sums used for automatic calibration. Only segments retained
 * for pace feed the flat and steep sums, while stopped time comes from every segment.
 */
package com.telvino.app.data.gpx

import kotlin.math.abs

/**
 * Sommes d'une journée sur ses tronçons retenus pour l'allure, telles que les garde la table des
 * journées pour la calibration automatique : le plat (vitesse), les montées raides (pénalité de
 * dénivelé) et le temps immobile (part des pauses).
 */
data class DaySegmentAggregate(
    val flatCount: Int,
    val flatDistanceMeters: Double,
    val flatHours: Double,
    val steepCount: Int,
    val steepDistanceMeters: Double,
    val steepGainMeters: Double,
    val steepHours: Double,
    val stoppedHours: Double,
) {
    companion object {
        /**
         * Plat : pente nette d'au plus [TrackSegmenter.FLAT_SLOPE_PERCENT] en valeur absolue ;
         * raide : pente nette d'au moins [AnalysisParameters.steepSlopePercent]. Les heures sont
         * celles en mouvement ; [stoppedHours] somme le temps immobile de tous les tronçons.
         */
        fun of(
            segments: List<TrackSegment>,
            parameters: AnalysisParameters = AnalysisParameters.DEFAULT,
        ): DaySegmentAggregate {
            // Segments rejected by isRetainedForPace, for example transport or near-stationary
            // ones, are left out of the flat and steep sums.
            val retained = segments.filter { it.isRetainedForPace(parameters) }
            // Flat uses the absolute slope, so gentle descents count as flat.
            val flat = retained.filter { abs(it.netSlopePercent) <= TrackSegmenter.FLAT_SLOPE_PERCENT }
            // Steep only looks at positive slopes, so steep descents fall in neither group. Slopes
            // between the flat limit and the steep threshold are not counted either.
            val steep = retained.filter { it.netSlopePercent >= parameters.steepSlopePercent }
            return DaySegmentAggregate(
                flatCount = flat.size,
                flatDistanceMeters = flat.sumOf { it.distanceMeters },
                flatHours = flat.sumOf { it.movingHours },
                steepCount = steep.size,
                steepDistanceMeters = steep.sumOf { it.distanceMeters },
                steepGainMeters = steep.sumOf { it.elevationGainMeters },
                steepHours = steep.sumOf { it.movingHours },
                stoppedHours = segments.sumOf { it.pausedHours },
            )
        }
    }
}
