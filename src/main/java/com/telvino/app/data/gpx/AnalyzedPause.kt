package com.telvino.app.data.gpx

/** Une pause détectée entre deux indices de points. */
data class AnalyzedPause(
    val startIndex: Int,
    val endIndex: Int,
    val seconds: Double,
    val distanceMeters: Double,
    val elevationMeters: Double
)
