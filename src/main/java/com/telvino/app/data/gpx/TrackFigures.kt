package com.telvino.app.data.gpx

/** Chiffres clés d'une trace ; chacun `null` quand la trace ne permet pas de le calculer. */
data class TrackFigures(
    val highestMeters: Double?,
    val lowestMeters: Double?,
    val movingSpeedKmh: Double?,
    val climbingSpeedMetersPerHour: Double?,
    val steepestClimbPercent: Double?,
    val steepestDescentPercent: Double?,
)
