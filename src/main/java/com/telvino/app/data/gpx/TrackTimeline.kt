/*
 * Builds a whole-track and per-day timeline from a TrackAnalysis and the raw points of each day.
 * The of function flattens every analyzed segment to total distance, moving time and net elevation
 * per terrain category, and to find the extreme slopes and altitudes. It then calls dayTimeline
 * once per day. dayTimeline merges consecutive segments of one terrain category into phases and
 * reads each phase's gain and loss from a point series. It also splits the day's pauses at
 * SHORT_PAUSE_SECONDS.
 */
package com.telvino.app.data.gpx

import com.telvino.app.data.model.TrackPoint
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Timeline décortiquée d'une trace : ses journées, des totaux par terrain sur toute la trace,
 * la part de marche et les chiffres associés.
 *
 * @param days journées de la trace, ou `null` si elles ne sont pas disponibles.
 * @param terrainSummary une ligne par catégorie de terrain.
 * @param walkingSharePercent part de marche en pourcentage, ou `null` si elle n'est pas connue.
 * @param figures les chiffres de la trace.
 */
data class TrackTimeline(
    val days: List<DayTimeline>?,
    val terrainSummary: List<TerrainSummary>,
    val walkingSharePercent: Int?,
    val figures: TrackFigures,
) {
    companion object {
        /** Les pauses plus courtes sont regroupées dans la chronologie. */
        const val SHORT_PAUSE_SECONDS = 600.0

        /** La chronologie de [analysis], dont [dayPoints] sont les points de chaque journée. */
        fun of(analysis: TrackAnalysis, dayPoints: List<List<TrackPoint>>): TrackTimeline {
            // Segments of all days, in day order. The steepest climb is kept only if the largest
            // slope classifies as CLIMBS, and the steepest descent only if the smallest slope
            // classifies as DESCENTS; otherwise each is null.
            val segments = analysis.days.flatMap { it.segments }
            val totals = analysis.totals
            // Points without altitude are skipped, so a track with no altitude at all gives null
            // highest and lowest figures.
            val elevations = dayPoints.flatten().mapNotNull { it.elevationMeters }
            // zip stops at the shorter of the two lists, and day numbers start at 1. A single day
            // without any timed point makes days null for the whole track. Walking share rounds
            // moving over elapsed time: 3600 s over 5400 s gives 66.7, so 67.
            return TrackTimeline(
                days = analysis.days.zip(dayPoints).mapIndexed { i, (day, points) -> dayTimeline(i + 1, day, points) }
                    .takeIf { days -> days.none { it == null } }?.filterNotNull(),
                terrainSummary = TerrainCategory.entries.map { category ->
                    val own = segments.filter { TerrainCategory.of(it.netSlopePercent) == category }
                    // Elevation uses the net slope times the distance: 8 % over 500 m counts 40 m.
                    // FLAT is forced to 0.
                    TerrainSummary(
                        category = category,
                        distanceMeters = own.sumOf { it.distanceMeters },
                        movingSeconds = own.sumOf { it.movingSeconds ?: 0.0 },
                        elevationMeters = if (category == TerrainCategory.FLAT) 0.0
                        else own.sumOf { abs(it.netSlopePercent * it.distanceMeters / 100.0) },
                    )
                },
                walkingSharePercent = totals.elapsedSeconds.takeIf { it > 0.0 }
                    ?.let { (100.0 * totals.movingSeconds / it).roundToInt() },
                figures = TrackFigures(
                    highestMeters = elevations.maxOrNull(),
                    lowestMeters = elevations.minOrNull(),
                    movingSpeedKmh = totals.movingSpeedKmh.takeIf { totals.movingSeconds > 0.0 },
                    climbingSpeedMetersPerHour = totals.averageClimbingSpeedMetersPerHour,
                    steepestClimbPercent = segments.maxOfOrNull { it.netSlopePercent }
                        ?.takeIf { TerrainCategory.of(it) == TerrainCategory.CLIMBS },
                    steepestDescentPercent = segments.minOfOrNull { it.netSlopePercent }
                        ?.takeIf { TerrainCategory.of(it) == TerrainCategory.DESCENTS },
                ),
            )
        }

        /** `null` pour une journée sans heure. */
        private fun dayTimeline(dayNumber: Int, day: DayAnalysis, points: List<TrackPoint>): DayTimeline? {
            // The start is the first timed point, which need not be index 0.
            val start = points.firstOrNull { it.time != null }?.time ?: return null
            // Fractional seconds from the day start; the point at index must carry a time.
            fun secondsAt(index: Int) = (points[index].time!!.toEpochMilli() - start.toEpochMilli()) / 1000.0
            // The cumulative distance of this series gives the day distance, and statsBetween
            // gives each phase's gain and loss.
            val series = TrackStatsCalculator.series(points, DayBivouacs.seriesBreaks(points, day.bivouacs))
            val phases = mutableListOf<List<AnalyzedSegment>>()
            for (s in day.segments) {
                val last = phases.lastOrNull()
                // A segment joins the last phase when its category matches that phase's first
                // segment: CLIMBS, CLIMBS, FLAT, CLIMBS gives three phases.
                if (last != null && TerrainCategory.of(last[0].netSlopePercent) == TerrainCategory.of(s.netSlopePercent)) {
                    phases[phases.lastIndex] = last + s
                } else {
                    phases += listOf(s)
                }
            }
            // Pauses under 600 s become shortPauses and keep their distance; a pause of exactly
            // 600 s is long.
            val (short, long) = day.pauses.partition { it.seconds < SHORT_PAUSE_SECONDS }
            // Distance is 0 for an empty series, and elapsed time is 0 when DayBivouacs returns
            // null.
            return DayTimeline(
                dayNumber = dayNumber,
                distanceMeters = series.cumulativeDistanceMeters.lastOrNull() ?: 0.0,
                elapsedSeconds = (DayBivouacs.elapsedSeconds(points, day.bivouacs) ?: 0L).toDouble(),
                phases = phases.map { group ->
                    val moving = group.sumOf { it.movingSeconds ?: 0.0 }
                    // Time each segment would take at its reference speed: 2000 m at 4 km/h gives
                    // 1800 s.
                    val expected = group.map { s -> s.referenceSpeedKmh?.let { s.distanceMeters / 1000.0 / it * 3600.0 } }
                    val elevation = series.statsBetween(group.first().startIndex, group.last().endIndex)
                    DayTimeline.Phase(
                        category = TerrainCategory.of(group[0].netSlopePercent),
                        startSeconds = secondsAt(group.first().startIndex),
                        movingSeconds = moving,
                        distanceMeters = group.sumOf { it.distanceMeters },
                        gainMeters = elevation.elevationGainMeters,
                        lossMeters = elevation.elevationLossMeters,
                        paceClass = if (moving > 0.0 && expected.none { it == null }) {
                            // Expected over actual moving time: 1800 s expected against 2000 s
                            // moving gives a ratio of 0.9. The class is null without moving time
                            // or when any segment lacks a reference speed.
                            TrackAnalysis.paceClassOf(expected.sumOf { it!! } / moving)
                        } else null,
                    )
                },
                pauses = long.map { DayTimeline.Pause(secondsAt(it.startIndex), it.seconds) },
                shortPauses = short.map { ShortTimelinePause(secondsAt(it.startIndex), it.seconds, it.distanceMeters) },
            )
        }
    }
}
