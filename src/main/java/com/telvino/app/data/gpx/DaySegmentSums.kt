/*
 * Runs the whole-track pipeline for one day: pauses are detected, the points are segmented around
 * those pauses, and both the segments and the pauses are summed.
 */
package com.telvino.app.data.gpx

import com.telvino.app.data.model.TrackPoint

/**
 * Les sommes d'une journée : agrégat plat/raide, temps en pause et allures par bande de pente.
 */
data class DaySegmentSums(
    val aggregate: DaySegmentAggregate,
    val pausedSeconds: Double,
    val paceBands: List<PaceBandSum>,
) {
    companion object {
        /** Les sommes du tracé entier, sans nuit ni pause forcée. */
        fun of(
            points: List<TrackPoint>,
            parameters: AnalysisParameters = AnalysisParameters.DEFAULT,
        ): DaySegmentSums {
            // Pauses must come first because the segmenter takes them as input.
            val pauses = TrackPauseDetector.detect(points, parameters)
            val segments = TrackSegmenter.segment(points, pauses = pauses)
            return DaySegmentSums(
                DaySegmentAggregate.of(segments, parameters),
                pauses.sumOf { it.seconds },
                PaceBandSum.of(segments, parameters),
            )
        }
    }
}
