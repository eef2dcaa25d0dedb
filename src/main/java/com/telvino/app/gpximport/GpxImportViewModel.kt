package com.telvino.app.gpximport

import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.gpx.TrackStats
import com.telvino.app.data.gpx.TrackStatsCalculator
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.DayJunctions
import com.telvino.app.data.model.Segment
import com.telvino.app.data.model.TrackPoint

/**
 * Tronçons de la PLANIFICATION : un [Segment] entre le départ, chaque telvino de [bivouacs]
 * et la fin de la trace. La série de stats est coupée aux ruptures issues de [committed]
 * (cf. [planificationSeriesBreaks]).
 */
fun planificationSegments(
    points: List<TrackPoint>,
    committed: List<TelvinoPoint>,
    bivouacs: List<TelvinoPoint>,
    calibration: SpeedCalibration,
): List<Segment> {
    // Breaks come from committed, not bivouacs, so stat cuts may differ from segment boundaries.
    val breaks = planificationSeriesBreaks(points, committed)
    // The series is built once for the whole track, then sliced per segment.
    val series = TrackStatsCalculator.series(points, breaks)
    // Telvino indices must be ascending, or subList throws. With 100 points and bivouacs at 30 and
    // 70, boundaries are [0, 30, 70, 99].
    val boundaries = buildList {
        add(0)
        addAll(bivouacs.map { it.trackPointIndex })
        add(points.lastIndex)
    }
    // With b + 1, each telvino point ends one segment and starts the next: 0..30, 30..70, 70..99.
    return boundaries.zipWithNext { a, b ->
        Segment(
            points = points.subList(a, b + 1),
            stats = series.statsBetween(a, b, calibration),
        )
    }
}

/**
 * Trajet **total** de la planification, sur toute la trace, coupé aux mêmes ruptures
 * ([planificationSeriesBreaks]).
 */
fun planificationTotalStats(
    points: List<TrackPoint>,
    bivouacs: List<TelvinoPoint>,
    calibration: SpeedCalibration,
): TrackStats = TrackStatsCalculator.compute(points, calibration, planificationSeriesBreaks(points, bivouacs))

/**
 * Ruptures de série de la PLANIFICATION, à partir des index des bivouacs posés
 * (via [DayJunctions.planificationSeriesBreaks]).
 *
 * Partagé par [planificationSegments] et [planificationTotalStats].
 */
internal fun planificationSeriesBreaks(points: List<TrackPoint>, bivouacs: List<TelvinoPoint>): Set<Int> =
    DayJunctions.planificationSeriesBreaks(points, bivouacs.map { it.trackPointIndex })
