/*
 * Assigns a terrain category from the net slope, and holds per-category totals over a track.
 */
package com.telvino.app.data.gpx

/** Catégorie de terrain d'un tronçon, selon sa pente nette. */
enum class TerrainCategory {
    CLIMBS, DESCENTS, FLAT;

    companion object {
        /** À plat jusqu'à [TrackSegmenter.FLAT_SLOPE_PERCENT] de pente nette, en valeur absolue. */
        fun of(netSlopePercent: Double): TerrainCategory = when {
            // The comparisons are strict, so a slope exactly at ±FLAT_SLOPE_PERCENT counts as
            // FLAT.
            netSlopePercent > TrackSegmenter.FLAT_SLOPE_PERCENT -> CLIMBS
            netSlopePercent < -TrackSegmenter.FLAT_SLOPE_PERCENT -> DESCENTS
            else -> FLAT
        }
    }
}

/**
 * Totaux d'une catégorie de terrain sur toute la trace.
 *
 * @property elevationMeters le D+ des montées, le D− des descentes, 0 à plat.
 */
data class TerrainSummary(
    val category: TerrainCategory,
    val distanceMeters: Double,
    val movingSeconds: Double,
    val elevationMeters: Double,
)
