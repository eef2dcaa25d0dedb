/*
 * Shared great-circle distance on a spherical Earth of mean radius 6 371 km.
 */
package com.telvino.app.data.gpx

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Calculs géographiques partagés par les séries, les pauses et la géométrie du tracé. */
object GeoMath {
    private const val EARTH_RADIUS_METERS = 6_371_000.0

    /** Distance orthodromique entre deux positions, en mètres. */
    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // Clamping keeps sqrt and asin defined when rounding pushes a just outside [0, 1], as can
        // happen for identical or near-antipodal points.
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }
}
