/*
 * Computes a track's series, meaning cumulative distance and smoothed elevation, and from them its
 * distance, climb, descent and estimated duration. series fills elevation gaps by distance and
 * then smooths each run between breaks separately. compute reads stats over the whole series, and
 * statsWithDuration turns distance and climb into minutes.
 */
package com.telvino.app.data.gpx

import com.telvino.app.data.model.TrackPoint
import kotlin.math.roundToInt

/**
 * Statistiques d'un tracé : séries (distance cumulée, altitude lissée), distance, dénivelés et
 * durée estimée selon la [SpeedCalibration].
 */
object TrackStatsCalculator {

    /**
     * Les séries du tracé. Sans aucune altitude, l'altitude lissée est `null` ; les points sans
     * altitude d'un tracé qui en porte sont interpolés selon la distance. Le lissage ne franchit
     * pas les pas de [breaks].
     */
    fun series(
        points: List<TrackPoint>,
        breaks: Set<Int> = emptySet(),
        parameters: TrackStatsParameters = TrackStatsParameters.DEFAULT,
    ): TrackSeries {
        // cumulative[0] stays 0, and each entry adds the haversine length of the step that reaches
        // it, so the array never decreases.
        val cumulative = DoubleArray(points.size)
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            cumulative[i] = cumulative[i - 1] +
                GeoMath.haversineMeters(a.latitude, a.longitude, b.latitude, b.longitude)
        }
        // This is null when no point has an elevation, and then smoothing is skipped.
        val raw = filledElevation(points, cumulative)
        val smoothed = raw?.let { elevation ->
            val out = DoubleArray(points.size)
            var runStart = 0
            for (i in points.indices) {
                // A break at i ends a run at i and the next run starts at i + 1, so no window
                // averages across the step (i, i+1). For example, breaks {4} on 10 points give the
                // runs [0, 4] and [5, 9].
                if (i == points.lastIndex || i in breaks) {
                    smoothRun(elevation, cumulative, runStart, i, parameters, out)
                    runStart = i + 1
                }
            }
            out
        }
        return TrackSeries(cumulative, smoothed, breaks)
    }

    /**
     * Stats du tracé entier ; [breaks] sont les pas de rupture de la série (cf.
     * [TrackSeries.breaks]).
     */
    fun compute(
        points: List<TrackPoint>,
        calibration: SpeedCalibration = SpeedCalibration.DEFAULT,
        breaks: Set<Int> = emptySet(),
    ): TrackStats {
        // An empty track gets zero stats marked as lacking elevation, which avoids lastIndex −1.
        if (points.isEmpty()) return statsWithDuration(0.0, 0.0, 0.0, calibration, grading = false)
        return series(points, breaks).statsBetween(0, points.lastIndex, calibration)
    }

    /**
     * Durée estimée : la distance plus un km par [SpeedCalibration.elevationGainPenaltyMetersPerKm]
     * de D+ (km-effort), à la vitesse sur plat, augmentée de la part des pauses. Example: 10 km and
     * 500 m D+ at 3.5 km/h, 100 m/km, 10 % give 15 km-effort, 257 min moving, 283 min.
     * Sans altitude ([grading] faux), le D+ ne compte pas et la stat le signale.
     */
    fun statsWithDuration(
        distanceMeters: Double,
        elevationAscentMeters: Double,
        elevationDescentMeters: Double,
        calibration: SpeedCalibration,
        grading: Boolean,
    ): TrackStats {
        // Without elevation, climbing adds nothing and the estimate rests on distance alone.
        val climbKm = if (grading) elevationAscentMeters / calibration.elevationGainPenaltyMetersPerKm else 0.0
        val movingMinutes = (distanceMeters / 1000.0 + climbKm) / calibration.walkingSpeedKmh * 60.0
        return TrackStats(
            distanceMeters = distanceMeters,
            elevationGainMeters = elevationAscentMeters,
            elevationLossMeters = elevationDescentMeters,
            estimatedDurationMinutes = (movingMinutes * (1.0 + calibration.pauseFractionPercent / 100.0)).roundToInt(),
            elevationAvailable = grading,
        )
    }

    /** Altitude de chaque point, les trous comblés linéairement selon la distance ; `null` sans altitude. */
    private fun filledElevation(points: List<TrackPoint>, cumulative: DoubleArray): DoubleArray? {
        // known holds, in increasing order, the indices of the points that carry an elevation.
        val known = points.indices.filter { points[it].elevationMeters != null }
        if (known.isEmpty()) return null
        val out = DoubleArray(points.size)
        var k = 0
        for (i in points.indices) {
            // Advances k until known[k] is the last known index at or before i. Before the first
            // known index, k stays 0.
            while (k + 1 < known.size && known[k + 1] <= i) k++
            val before = known[k]
            val after = known.getOrNull(k + 1)
            val eBefore = points[before].elevationMeters!!
            // Before the first known point and after the last one, the nearest value is held.
            out[i] = if (i <= before || after == null) eBefore else {
                val span = cumulative[after] - cumulative[before]
                // Two known points at the same distance give a zero span, and then the earlier
                // value is used. For example, 100 m at 0 m and 120 m at 200 m give 105 m for a
                // point 50 m along.
                val t = if (span > 0.0) (cumulative[i] - cumulative[before]) / span else 0.0
                eBefore + t * (points[after].elevationMeters!! - eBefore)
            }
        }
        return out
    }

    /**
     * Moyenne glissante sur [TrackStatsParameters.elevationWindowMeters] centrée sur chaque point
     * de la plage `[start, end]`, puis altitude tenue tant que le déplacement depuis le dernier
     * point retenu reste sous [TrackStatsParameters.minMoveMeters].
     */
    private fun smoothRun(
        elevation: DoubleArray,
        cumulative: DoubleArray,
        start: Int,
        end: Int,
        parameters: TrackStatsParameters,
        out: DoubleArray,
    ) {
        // The window reaches half its width on each side of point i, measured along the track.
        val half = parameters.elevationWindowMeters / 2.0
        var lo = start
        var hi = start
        var sum = 0.0
        for (i in start..end) {
            // Because cumulative never decreases, both pointers only move forward and the run is
            // smoothed in linear time. Point i always stays inside the window, so hi − lo is at
            // least 1.
            while (hi <= end && cumulative[hi] - cumulative[i] <= half) sum += elevation[hi++]
            while (cumulative[i] - cumulative[lo] > half) sum -= elevation[lo++]
            out[i] = sum / (hi - lo)
        }
        var anchor = start
        for (i in start + 1..end) {
            // The hold flattens jitter while barely moving. With a 10 m minimum, points at 4 m and
            // 8 m copy the value at 0 m, and the point at 12 m becomes the next anchor.
            if (cumulative[i] - cumulative[anchor] < parameters.minMoveMeters) out[i] = out[anchor] else anchor = i
        }
    }
}
