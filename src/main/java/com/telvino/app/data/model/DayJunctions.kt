package com.telvino.app.data.model

/**
 * Les jonctions d'un tracé : pas `(i, i+1)` que la série de stats n'intègre pas au dénivelé
 * (nuits, telvinos), et indices de raccord des journées mises bout à bout.
 */
object DayJunctions {
    /**
     * Les coupures d'enregistrement d'un tracé, chaque jonction `j` (arrêt d'une nuit) coupant le
     * pas `(j, j+1)` ; les jonctions hors du tracé sont ignorées.
     */
    fun recordingGaps(points: List<TrackPoint>, junctions: List<Int>): Set<Int> =
        junctions.filter { it in 0 until points.lastIndex }.toSet()

    /** Ruptures du profil : une par telvino intermédiaire (ni au premier ni au dernier point). */
    fun planificationSeriesBreaks(points: List<TrackPoint>, telvinoIndices: List<Int>): Set<Int> =
        telvinoIndices.filter { it in 1 until points.lastIndex }.toSet()

    /**
     * Indices de raccord de journées mises bout à bout : le dernier point de chaque journée sauf
     * la dernière. Example: [10, 20, 5] gives [9, 29].
     */
    fun telvinoTrackPointIndices(dayPointCounts: List<Int>): List<Int> =
        dayPointCounts.dropLast(1).runningReduce(Int::plus).map { it - 1 }
}
