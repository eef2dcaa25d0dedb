/*
 * Groups the thresholds used for pause detection, for choosing which segments count toward pace,
 * and for steep climbs, along with their DEFAULT values. slopeBandOf turns a net slope into a
 * small signed integer band, which is stored with the paces.
 */
package com.telvino.app.data.gpx

import kotlin.math.roundToInt

/**
 * Paramètres de l'analyse des allures : détection des pauses, tronçons retenus pour l'allure et
 * bandes de pente.
 *
 * @property pauseRadiusMeters rayon d'immobilité autour du premier point d'une pause
 * @property pauseMinSeconds durée minimale d'une pause
 * @property gapMaxMeters distance sous laquelle un long creux entre deux points est une pause
 * @property minMovingSpeedKmh vitesse en mouvement minimale d'un tronçon retenu pour l'allure
 * @property maxMovingSpeedKmh vitesse en mouvement maximale d'un tronçon retenu (transport exclu)
 * @property steepSlopePercent pente nette à partir de laquelle un tronçon compte comme montée raide
 */
data class AnalysisParameters(
    val pauseRadiusMeters: Double,
    val pauseMinSeconds: Double,
    val gapMaxMeters: Double,
    val minMovingSpeedKmh: Double,
    val maxMovingSpeedKmh: Double,
    val steepSlopePercent: Double,
) {
    /**
     * Bande de pente stable (stockée avec les allures) : des tranches de [SLOPE_BAND_PERCENT]
     * centrées sur 0, bornées à ±[MAX_SLOPE_BAND]. Example: 7 % gives band 1, -13 % gives -3.
     */
    fun slopeBandOf(netSlopePercent: Double): Int =
        (netSlopePercent / SLOPE_BAND_PERCENT).roundToInt().coerceIn(-MAX_SLOPE_BAND, MAX_SLOPE_BAND)

    companion object {
        // Bands are 5 % wide and centred on 0, so band 0 covers roughly −2.5 % to 2.5 %.
        // roundToInt sends exact halves upward: 12.5 % gives band 3, and −12.5 % gives −2.
        const val SLOPE_BAND_PERCENT = 5.0
        // Clamps steep slopes into the end bands: 50 % would be band 10 but is stored as 8.
        const val MAX_SLOPE_BAND = 8

        val DEFAULT = AnalysisParameters(
            pauseRadiusMeters = 25.0,
            pauseMinSeconds = 120.0,
            gapMaxMeters = 100.0,
            minMovingSpeedKmh = 1.0,
            maxMovingSpeedKmh = 10.0,
            steepSlopePercent = 10.0,
        )
    }
}
