/*
 * Caches cumulative distances and elevation availability from the track stats series. Calling bind
 * with new breaks or parameters clears the cached list, so the next distancesFor recomputes.
 * distancesFor compares lists by identity, so an equal but new list instance also recomputes.
 */
package com.telvino.app.ui.map

import com.telvino.app.data.gpx.TrackStatsCalculator
import com.telvino.app.data.gpx.TrackStatsParameters
import com.telvino.app.data.model.TrackPoint

class TrackDistanceCache {
    private var cachedPoints: List<TrackPoint>? = null
    private var cachedDistances: DoubleArray = DoubleArray(0)
    private var cachedElevationAvailable = true
    private var breaks: Set<Int> = emptySet()
    private var parameters: TrackStatsParameters = TrackStatsParameters.DEFAULT

    fun bind(seriesBreaks: Set<Int>, statsParameters: TrackStatsParameters) {
        if (seriesBreaks == breaks && statsParameters == parameters) return
        breaks = seriesBreaks
        parameters = statsParameters
        cachedPoints = null
    }

    fun distancesFor(points: List<TrackPoint>): DoubleArray {
        if (cachedPoints !== points) {
            cachedPoints = points
            val series = TrackStatsCalculator.series(points, breaks, parameters)
            cachedDistances = series.cumulativeDistanceMeters
            // An empty track reports elevation as available even without a smoothed series.
            cachedElevationAvailable = series.smoothedElevationMeters != null || points.isEmpty()
        }
        return cachedDistances
    }

    fun elevationAvailableFor(points: List<TrackPoint>): Boolean {
        // Called only to refresh the cache for this list.
        distancesFor(points)
        return cachedElevationAvailable
    }
}
