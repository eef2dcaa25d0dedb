package com.telvino.app.data.gpx

/**
 * Timeline décortiquée d'une trace : ses journées, des totaux par terrain sur toute la trace,
 * la part de marche et les chiffres associés.
 *
 * @param days journées de la trace, ou `null` si elles ne sont pas disponibles.
 * @param terrainSummary une ligne par catégorie de terrain.
 * @param walkingSharePercent part de marche en pourcentage, ou `null` si elle n'est pas connue.
 * @param figures les chiffres de la trace.
 */
data class TrackTimeline(
    val days: List<DayTimeline>?,
    val terrainSummary: List<TerrainSummary>,
    val walkingSharePercent: Int?,
    val figures: TrackFigures,
)
