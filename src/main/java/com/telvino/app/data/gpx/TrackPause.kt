package com.telvino.app.data.gpx

/**
 * Une pause : immobilité au point, ou trace cassée à l'arrêt (reprise).
 * Plages `[startIndex, endIndex]`, sens de marche.
 */
data class TrackPause(
    val startIndex: Int,
    val endIndex: Int,
    val seconds: Double,
)
