package com.telvino.app.data.gpx

import com.telvino.app.data.model.TrackPoint

/**
 * Découpe une trace en tronçons réguliers, selon la distance cumulée.
 *
 * Un tronçon est formé pour [segmentLengthMeters] cumulés. Le reliquat final forme son propre
 * tronçon s'il fait au moins la **moitié** d'un pas.
 *
 * Distances et dénivelés sont lus en mètres dans la série. Les bornes `startIndex/endIndex`
 * de chaque tronçon renvoient aux points de la trace.
 */
object TrackSegmenter {

    const val SEGMENT_LENGTH_METERS = 200.0
    private const val KEEP_TAIL_RATIO = 0.5
    const val FLAT_SLOPE_PERCENT = 2.0

    fun segment(
        points: List<TrackPoint>,
        segmentLengthMeters: Double = SEGMENT_LENGTH_METERS,
        parameters: TrackStatsParameters = TrackStatsParameters.DEFAULT,
        pauses: List<TrackPause> = TrackPauseDetector.detect(points),
    ): List<TrackSegment> {
        val start = points.indexOfFirst { it.time != null }
        val end = points.indexOfLast { it.time != null }
        // At least two timed points are needed. Leading and trailing untimed points are ignored.
        if (start < 0 || end <= start) return emptyList()

        val series = TrackStatsCalculator.series(points, parameters = parameters)
        // Without elevation, the track yields no segments at all.
        val elevation = series.smoothedElevationMeters ?: return emptyList()
        val cumulative = series.cumulativeDistanceMeters
        val segments = mutableListOf<TrackSegment>()

        var i = start
        var segStart = i
        var segDistance = 0.0
        var segElevationGain = 0.0

        fun close(endIndex: Int) {
            val hours = (points[endIndex].time!!.toEpochMilli() - points[segStart].time!!.toEpochMilli()) / 3_600_000.0
            // Segments with no elapsed time are not emitted.
            if (hours > 0.0) {
                segments += TrackSegment(
                    distanceMeters = segDistance,
                    elevationGainMeters = segElevationGain,
                    netElevationMeters = elevation[endIndex] - elevation[segStart],
                    hours = hours,
                    startIndex = segStart,
                    endIndex = endIndex,
                    pausedHours = TrackPauseDetector.pausedSecondsBetween(points, pauses, segStart, endIndex) / 3600.0,
                )
            }
        }

        while (i < end) {
            val d = cumulative[i + 1] - cumulative[i]
            val de = elevation[i + 1] - elevation[i]
            segDistance += d
            // Gain counts rises only. The net change is taken in close() from the two end points.
            if (de > 0) segElevationGain += de
            i++
            if (segDistance >= segmentLengthMeters && points[i].time != null) {
                close(i)
                segStart = i
                segDistance = 0.0
                segElevationGain = 0.0
            }
        }
        // With the 200 m step, a 100 m tail is kept and a 99 m tail is dropped.
        if (segDistance >= KEEP_TAIL_RATIO * segmentLengthMeters) close(end)
        return segments
    }
}

/**
 * Un tronçon est retenu pour l'allure si sa vitesse en mouvement reste dans les bornes
 * des paramètres.
 */
fun TrackSegment.isRetainedForPace(parameters: AnalysisParameters = AnalysisParameters.DEFAULT): Boolean =
    movingSpeedKmh?.let { speed -> speed >= parameters.minMovingSpeedKmh && speed <= parameters.maxMovingSpeedKmh } == true
