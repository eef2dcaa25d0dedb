package com.telvino.app.data.gpx

import com.telvino.app.data.model.TrackPoint

/**
 * Détecte les pauses d'une trace, à partir des points datés.
 *
 * Trois sources : les plages imposées par l'appelant (`forced`), l'immobilité dans un rayon
 * `pauseRadiusMeters` maintenue au moins `pauseMinSeconds`, et la rupture entre deux points
 * consécutifs séparés d'au moins `pauseMinSeconds` mais distants de moins de [gapMaxMeters].
 * Les plages qui se chevauchent sont fusionnées.
 */
object TrackPauseDetector {

    fun detect(
        points: List<TrackPoint>,
        parameters: AnalysisParameters = AnalysisParameters.DEFAULT,
        /** Plages imposées : retenues telles quelles si leurs bornes sont valides et datées. */
        forced: List<Pair<Int, Int>> = emptyList(),
    ): List<TrackPause> {
        val n = points.size
        val pauses = mutableListOf<Pair<Int, Int>>()
        // Invalid forced ranges are dropped silently: the start must precede the end, the end must
        // lie inside the track, and both ends must carry a time.
        forced.forEach { (lo, hi) ->
            if (lo in 0..<hi && hi < n && points[lo].time != null && points[hi].time != null) {
                pauses.add(lo to hi)
            }
        }

        // 1) Immobilité : points restés dans le rayon de pause autour du premier.
        var i = 0
        while (i < n) {
            val a = points[i].time
            if (a == null) {
                i++
                continue
            }
            var j = i
            // Stillness is measured against points[i] itself, not a moving centre. Untimed points
            // within the radius are absorbed into the range.
            while (j + 1 < n && distance(points[i], points[j + 1]) < parameters.pauseRadiusMeters) {
                j++
            }
            // Back off to a timed end so that seconds() never reads a null time.
            while (j > i && points[j].time == null) j--
            if (j > i && seconds(points[i], points[j]) >= parameters.pauseMinSeconds) {
                pauses.add(i to j)
                // Resume at j, not j + 1, so the end point can open the next range. The shared
                // index is merged below.
                i = j
            } else {
                i++
            }
        }

        // 2) Rupture : long intervalle entre deux points voisins, presque au même endroit.
        for (k in 0 until n - 1) {
            val a = points[k]
            val b = points[k + 1]
            if (a.time == null || b.time == null) continue
            val dt = seconds(a, b)
            if (dt >= parameters.pauseMinSeconds && distance(a, b) < parameters.gapMaxMeters) {
                pauses.add(k to k + 1)
            }
        }

        // 3) Fusion des plages qui se chevauchent.
        val merged = mutableListOf<Pair<Int, Int>>()
        // Sorting by start, then by end, lets a single pass merge. Ranges that only touch, where
        // lo equals the previous end, are merged as well.
        for ((lo, hi) in pauses
            .sortedWith(compareBy({ it.first }, { it.second }))
        ) {
            val last = merged.lastOrNull()
            if (last != null && lo <= last.second) {
                merged[merged.lastIndex] = last.first to maxOf(last.second, hi)
            } else {
                merged.add(lo to hi)
            }
        }
        return merged.map { (lo, hi) -> TrackPause(lo, hi, seconds(points[lo], points[hi])) }
    }

    /** Durée incluse dans des pauses, entre deux indices. */
    fun pausedSecondsBetween(points: List<TrackPoint>, pauses: List<TrackPause>, fromIndex: Int, toIndex: Int): Double =
        pauses.sumOf { pause ->
            val lo = maxOf(pause.startIndex, fromIndex)
            // lo and hi may be fromIndex or toIndex, so those points need a time for seconds().
            val hi = minOf(pause.endIndex, toIndex)
            if (hi > lo) seconds(points[lo], points[hi]) else 0.0
        }

    private fun distance(a: TrackPoint, b: TrackPoint): Double =
        GeoMath.haversineMeters(a.latitude, a.longitude, b.latitude, b.longitude)

    private fun seconds(a: TrackPoint, b: TrackPoint): Double =
        (b.time!!.toEpochMilli() - a.time!!.toEpochMilli()) / 1000.0
}
