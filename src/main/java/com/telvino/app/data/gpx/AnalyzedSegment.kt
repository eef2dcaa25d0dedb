package com.telvino.app.data.gpx

/**
 * Spans points startIndex to endIndex; every nullable field may be absent, so callers must handle
 * null.
 */
data class AnalyzedSegment(
    val startIndex: Int,
    val endIndex: Int,
    val distanceMeters: Double,
    /** Pente nette en % — base de la classe de pente. */
    val netSlopePercent: Double,
    val slopeClass: Int,
    /** Temps passé en mouvement sur ce segment, si connu. */
    val movingSeconds: Double?,
    /** Vitesse moyenne en mouvement sur ce segment, si connue. */
    val movingSpeedKmh: Double?,
    /** Vitesse de référence selon la pente, si connue. */
    val referenceSpeedKmh: Double?,
    /** Classe d'allure, si connue. */
    val paceClass: Int?,
    /** Classe de vitesse, si connue. */
    val speedClass: Int?
)
