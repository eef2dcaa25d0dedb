package com.telvino.app.data.gpx

/**
 * Un tronçon d'une trace, découpé selon une distance cible.
 *
 * [pausedHours] : la part de [hours] passée immobile ; [movingHours] et [movingSpeedKmh] en
 * découlent.
 */
data class TrackSegment(
    val distanceMeters: Double,
    val elevationGainMeters: Double,
    val netElevationMeters: Double,
    val hours: Double,
    val startIndex: Int = 0,
    val endIndex: Int = 0,
    val pausedHours: Double = 0.0,
) {
    /**
     * A zero duration gives Double.MAX_VALUE instead of dividing by zero. Example: 1 200 m over
     * 0.25 h gives 4.8 km/h.
     */
    val speedKmh: Double get() = if (hours > 0.0) (distanceMeters / 1000.0) / hours else Double.MAX_VALUE
    /**
     * Example: +10 m over 200 m gives 5 %.
     */
    val netSlopePercent: Double get() = if (distanceMeters > 0.0) netElevationMeters * 100.0 / distanceMeters else 0.0

    /** Part réellement en mouvement, bornée à zéro. */
    val movingHours: Double get() = (hours - pausedHours).coerceAtLeast(0.0)

    /** Vitesse en mouvement ; `null` si la plage a été entièrement immobile. */
    val movingSpeedKmh: Double?
        get() = movingHours.takeIf { it > 0.0 }?.let { (distanceMeters / 1000.0) / it }
}
