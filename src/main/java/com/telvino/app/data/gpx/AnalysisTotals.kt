package com.telvino.app.data.gpx

/**
 * Totaux globaux de la sortie.
 */
data class AnalysisTotals(
    val distanceMeters: Double,
    val elevationGainMeters: Double,
    val elapsedSeconds: Double,
    val pausedSeconds: Double,
    val movingSeconds: Double,
    /** Nombre de pauses détectées. */
    val pauseCount: Int,
    /** Moyenne sur le temps EN MOUVEMENT. */
    val movingSpeedKmh: Double,
    /** m/h en mouvement ; peut être null. */
    val averageClimbingSpeedMetersPerHour: Double?
)
