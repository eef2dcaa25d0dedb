package com.telvino.app.data.gpx

/**
 * Séries d'une trace : distance cumulée et altitude lissée à chaque point, plus les pas
 * à ne pas intégrer.
 *
 * Sans altitude, `smoothedElevationMeters` reste `null` et les statistiques d'une plage ne
 * portent pas de dénivelé.
 */
class TrackSeries(
    /** Distance cumulée à chaque point (m), depuis le premier point. */
    val cumulativeDistanceMeters: DoubleArray,
    val smoothedElevationMeters: DoubleArray?,
    /** Indices i dont le pas (i, i+1) n'est pas intégré au dénivelé. */
    val breaks: Set<Int>,
) {
    /**
     * The elevation array is read with the same indices, so it must have this length.
     */
    val size: Int get() = cumulativeDistanceMeters.size

    /**
     * Statistiques de la plage `[from, to]` : distance, dénivelés positif et négatif
     * hors des pas de [breaks].
     */
    fun statsBetween(
        from: Int,
        to: Int,
        calibration: SpeedCalibration = SpeedCalibration.DEFAULT,
    ): TrackStats {
        // from may equal to, which gives zero distance and no elevation change.
        require(from in 0..to && to < size) { "plage [$from, $to] hors de la série ($size points)" }
        val distance = cumulativeDistanceMeters[to] - cumulativeDistanceMeters[from]
        var ascent = 0.0
        var descent = 0.0
        // Without elevation, ascent and descent stay zero and grading is turned off.
        smoothedElevationMeters?.let { elevation ->
            for (k in from until to) {
                // A break skips only the elevation of that step. Its distance still counts through
                // the cumulative difference.
                if (k in breaks) continue
                val diff = elevation[k + 1] - elevation[k]
                if (diff > 0.0) ascent += diff else descent += -diff
            }
        }
        return TrackStatsCalculator.statsWithDuration(
            distanceMeters = distance,
            elevationAscentMeters = ascent,
            elevationDescentMeters = descent,
            calibration = calibration,
            grading = smoothedElevationMeters != null,
        )
    }
}
