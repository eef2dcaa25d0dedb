package com.telvino.app.data.gpx

/**
 * Chronologie d'une journée : ses phases de terrain, ses pauses longues et ses courtes pauses
 * regroupées. Les instants sont en secondes depuis le premier point horodaté de la journée.
 *
 * @param dayNumber numéro de la journée, à partir de 1.
 */
data class DayTimeline(
    val dayNumber: Int,
    val distanceMeters: Double,
    val elapsedSeconds: Double,
    val phases: List<Phase>,
    val pauses: List<Pause>,
    val shortPauses: List<ShortTimelinePause>,
) {
    /** Une pause longue, montrée seule. */
    data class Pause(val startSeconds: Double, val pausedSeconds: Double)

    /**
     * Tronçons consécutifs d'une même catégorie de terrain.
     *
     * @property paceClass allure de la phase par rapport à la référence (cf. [AnalyzedSegment.paceClass]) ;
     * `null` sans référence.
     */
    data class Phase(
        val category: TerrainCategory,
        val startSeconds: Double,
        val movingSeconds: Double,
        val distanceMeters: Double,
        val gainMeters: Double,
        val lossMeters: Double,
        val paceClass: Int?,
    )
}
