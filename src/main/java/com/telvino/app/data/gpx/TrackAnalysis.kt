/*
 * Builds the day-by-day analysis of a logged track. For each day, nights are detected while
 * skipping the refused stops. Pauses and segments are computed around the accepted nights, with
 * the refused ones passed through forcedPauses, and a stats series is built that breaks at the
 * nights. The segments of all days give the track's own pace bands. The reference speed of each
 * slope band comes from the journal's bands when given, otherwise from the track's own, otherwise
 * there is none. Each segment is then classed by slope, speed and pace, and totals and best
 * passages are computed over all days.
 */
package com.telvino.app.data.gpx

import com.telvino.app.data.model.TrackPoint
import java.time.ZoneId
import kotlin.math.abs

/**
 * Analyse d'une trace du journal, journée par journée : tronçons classés par pente, vitesse et
 * allure comparée à la référence, pauses, totaux et meilleurs passages.
 */
data class TrackAnalysis(
    val days: List<DayAnalysis>,
    val totals: AnalysisTotals,
    val best: BestPassages,
    /** D'où viennent les vitesses de référence par bande de pente. */
    val referenceSource: ReferenceSource,
) {
    companion object {
        /** Bornes des classes de pente (|%|) et de vitesse (km/h) : cinq classes, 0 à 4. */
        private val SLOPE_CLASS_BOUNDS = listOf(5.0, 10.0, 15.0, 20.0)
        private val SPEED_CLASS_BOUNDS = listOf(2.0, 3.0, 4.0, 5.0)

        /** Rapports vitesse / référence : 0-1 plus lent, 2 habituel, 3-4 plus rapide. */
        private val PACE_CLASS_BOUNDS = listOf(0.8, 0.93, 1.07, 1.2)

        /**
         * @param dayPoints les points de chaque journée
         * @param reference les allures enregistrées du journal ; à défaut, celles de la trace
         * @param refusedStopsByDay les nuits refusées de chaque journée (cf. [DayBivouacs.nights])
         */
        fun of(
            dayPoints: List<List<TrackPoint>>,
            reference: List<PaceBandSum> = emptyList(),
            refusedStopsByDay: List<Set<Int>> = emptyList(),
            zoneFor: (TrackPoint) -> ZoneId = LocalZone::forPoint,
            parameters: AnalysisParameters = AnalysisParameters.DEFAULT,
        ): TrackAnalysis {
            // getOrNull with orEmpty lets refusedStopsByDay be shorter than dayPoints. Days
            // without an entry have no refused stops.
            val days = dayPoints.mapIndexed { i, points ->
                val nights = DayBivouacs.nights(points, refusedStopsByDay.getOrNull(i).orEmpty(), zoneFor)
                DayParts(
                    points,
                    nights.bivouacs,
                    DayBivouacs.pausesAndSegments(
                        points, nights.bivouacs, parameters, DayBivouacs.forcedPauses(nights.refused),
                    ),
                    TrackStatsCalculator.series(points, DayBivouacs.seriesBreaks(points, nights.bivouacs)),
                )
            }
            // The segments of all days are pooled, so the track's own reference mixes every day.
            val allSegments = days.flatMap { it.parts.segments }
            val own = PaceBandSum.of(allSegments, parameters)
            // Journal bands take precedence even when the track has its own. NONE leaves every
            // reference speed, and so every pace class, null.
            val (bands, source) = when {
                reference.isNotEmpty() -> reference to ReferenceSource.REFERENCE
                own.isNotEmpty() -> own to ReferenceSource.HIKE
                else -> emptyList<PaceBandSum>() to ReferenceSource.NONE
            }
            // Each band's speed is total distance over total moving time, which weights it by time
            // rather than averaging speeds. For example, 3 km in 3600 s plus 1 km in 1800 s gives
            // 4 km over 1.5 h, which is 2.67 km/h.
            val referenceSpeeds = bands.groupBy { it.band }.mapValues { (_, sums) ->
                sums.sumOf { it.distanceMeters } / 1000.0 / (sums.sumOf { it.movingSeconds } / 3600.0)
            }
            return TrackAnalysis(
                days = days.map { it.analysis(referenceSpeeds, parameters) },
                totals = totals(days),
                best = best(allSegments, parameters),
                referenceSource = source,
            )
        }

        /**
         * Keeps a day's intermediate results so that analysis, totals and best passages reuse them
         * without recomputing.
         */
        private class DayParts(
            val points: List<TrackPoint>,
            val bivouacs: List<DetectedTelvino>,
            val parts: DayBivouacs.PausesAndSegments,
            val series: TrackSeries,
        ) {
            fun analysis(referenceSpeeds: Map<Int, Double>, parameters: AnalysisParameters) = DayAnalysis(
                segments = parts.segments.map { s ->
                    val speed = s.movingSpeedKmh
                    // A band missing from the reference gives a null reference speed, and with it
                    // a null pace class.
                    val reference = referenceSpeeds[parameters.slopeBandOf(s.netSlopePercent)]
                    AnalyzedSegment(
                        startIndex = s.startIndex,
                        endIndex = s.endIndex,
                        distanceMeters = s.distanceMeters,
                        netSlopePercent = s.netSlopePercent,
                        slopeClass = classOf(abs(s.netSlopePercent), SLOPE_CLASS_BOUNDS),
                        movingSeconds = s.movingHours * 3600.0,
                        movingSpeedKmh = speed,
                        referenceSpeedKmh = reference,
                        paceClass = if (speed != null && reference != null) paceClassOf(speed / reference) else null,
                        speedClass = speed?.let { classOf(it, SPEED_CLASS_BOUNDS) },
                    )
                },
                pauses = parts.pauses.map { p ->
                    AnalyzedPause(
                        startIndex = p.startIndex,
                        endIndex = p.endIndex,
                        seconds = p.seconds,
                        distanceMeters = series.cumulativeDistanceMeters[p.startIndex],
                        elevationMeters = series.smoothedElevationMeters?.get(p.startIndex) ?: 0.0,
                    )
                },
                bivouacs = bivouacs,
            )
        }

        private fun totals(days: List<DayParts>): AnalysisTotals {
            // Empty days are skipped because statsBetween needs a valid last index.
            val stats = days.filter { it.points.isNotEmpty() }
                .map { it.series.statsBetween(0, it.points.lastIndex) }
            val distance = stats.sumOf { it.distanceMeters }
            // A day for which elapsedSeconds returns null adds 0 to the total.
            val elapsed = days.sumOf { DayBivouacs.elapsedSeconds(it.points, it.bivouacs) ?: 0L }.toDouble()
            val pauses = days.flatMap { it.parts.pauses }
            val paused = pauses.sumOf { it.seconds }
            // Moving time is elapsed minus paused, floored at 0. For example, 36000 s elapsed with
            // 5400 s of pauses gives 30600 s.
            val moving = (elapsed - paused).coerceAtLeast(0.0)
            // Climbs take every segment above the flat limit that has moving time, with no
            // retention filter, unlike best.
            val climbs = days.flatMap { it.parts.segments }
                .filter { it.netSlopePercent > TrackSegmenter.FLAT_SLOPE_PERCENT && it.movingHours > 0.0 }
            return AnalysisTotals(
                distanceMeters = distance,
                elevationGainMeters = stats.sumOf { it.elevationGainMeters },
                elapsedSeconds = elapsed,
                pausedSeconds = paused,
                movingSeconds = moving,
                pauseCount = pauses.size,
                movingSpeedKmh = if (moving > 0.0) distance / 1000.0 / (moving / 3600.0) else 0.0,
                averageClimbingSpeedMetersPerHour = climbs.takeIf { it.isNotEmpty() }
                    ?.let { c -> c.sumOf { it.elevationGainMeters } / c.sumOf { it.movingHours } },
            )
        }

        /** Meilleure vitesse ascensionnelle en montée raide et meilleure vitesse à plat. */
        private fun best(segments: List<TrackSegment>, parameters: AnalysisParameters): BestPassages {
            // Both bests consider only segments retained for pace. The climb rate is gain over
            // moving hours, and the flat figure is the fastest moving speed.
            val retained = segments.filter { it.isRetainedForPace(parameters) }
            return BestPassages(
                climbMetersPerHour = retained.filter { it.netSlopePercent >= parameters.steepSlopePercent }
                    .maxOfOrNull { it.elevationGainMeters / it.movingHours },
                flatSpeedKmh = retained.filter { abs(it.netSlopePercent) <= TrackSegmenter.FLAT_SLOPE_PERCENT }
                    .maxOfOrNull { it.movingSpeedKmh!! },
            )
        }

        /**
         * Returns the index of the first bound above the value, or bounds.size when none is. A
         * value equal to a bound goes to the upper class, so 10.0 % is class 2.
         */
        private fun classOf(value: Double, bounds: List<Double>): Int =
            bounds.indexOfFirst { value < it }.let { if (it < 0) bounds.size else it }

        /** Classe d'allure d'un rapport vitesse / référence (1 : allure habituelle). */
        internal fun paceClassOf(ratio: Double): Int = classOf(ratio, PACE_CLASS_BOUNDS)
    }
}
