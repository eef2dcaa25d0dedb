package com.telvino.app.journal

import com.telvino.app.data.model.DayJunctions

/**
 * Convertit les bivouacs des journees en indices de la trace source.
 */
object JournalTelvinoPoints {

    /**
     * Indices de la trace correspondant aux points d'assemblage des journees,
     * plus [telvinoStopIndices], sans doublons et tries.
     */
    fun trackPointIndices(
        dayPointCounts: List<Int>,
        telvinoStopIndices: List<Int>,
    ): List<Int> =
        (DayJunctions.telvinoTrackPointIndices(dayPointCounts) +
            telvinoStopIndices).distinct().sorted()
}
