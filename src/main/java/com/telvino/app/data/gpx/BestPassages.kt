package com.telvino.app.data.gpx

/**
 * The units differ, m/h versus km/h, so never compare them directly.
 */
data class BestPassages(
    /** Meilleur passage "montée" en m/h. */
    val climbMetersPerHour: Double?,
    /** Meilleur passage "à plat" en km/h. */
    val flatSpeedKmh: Double?
)
