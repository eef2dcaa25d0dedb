package com.telvino.app.data.db

import com.telvino.app.data.gpx.DetectedTelvino

/**
 * Fonctions pures du plan de découpe d'un jour de parcours à ses bivouacs : quelles plages
 * de points du jour deviennent des segments, et à quelles plages du fichier source elles
 * correspondent.
 *
 * Chaque telvino a un arrêt et une reprise consécutifs : l'arrêt termine un segment, la
 * reprise commence le suivant. Une découpe en N bivouacs crée donc N + 1 segments.
 * [fileOffset] est le décalage du premier point du jour dans son fichier source : les
 * bornes jour-local y sont décalées pour donner les bornes absolues du fichier.
 */
object DaySplitPlan {

    /**
     * Plages de points de chaque jet de la découpe, en index absolus du fichier source.
     *
     * Lève une [IllegalArgumentException] si la liste de bivouacs est vide, si un telvino
     * sort du jour, si son arrêt et sa reprise ne sont pas consécutifs, ou si deux bivouacs
     * se chevauchent.
     */
    fun fileRanges(
        dayPointCount: Int,
        fileOffset: Int,
        bivouacs: List<DetectedTelvino>,
    ): List<IntRange> {
        require(bivouacs.isNotEmpty()) { "Aucun telvino : rien à découper" }
        // Sorting by stop makes the checks and the piece order independent of input order.
        val sorted = bivouacs.sortedBy { it.stopIndex }
        for (telvino in sorted) {
            require(telvino.stopIndex >= 0 && telvino.resumeIndex <= dayPointCount - 1) {
                "Telvino [${telvino.stopIndex}, ${telvino.resumeIndex}] hors du jour " +
                    "($dayPointCount points)"
            }
            require(telvino.resumeIndex == telvino.stopIndex + 1) {
                "Telvino [${telvino.stopIndex}, ${telvino.resumeIndex}] : la reprise " +
                    "doit suivre l'arrêt"
            }
        }
        for ((previous, next) in sorted.zipWithNext()) {
            // Equality is allowed. Bivouacs (3, 4) and (4, 5) give a one-point piece, 4..4.
            require(next.stopIndex >= previous.resumeIndex) {
                "Bivouacs qui se chevauchent : [${previous.stopIndex}, ${previous.resumeIndex}]" +
                    " et [${next.stopIndex}, ${next.resumeIndex}]"
            }
        }
        // Shifts local bounds to file indices: offset 100 turns 0..3 into 100..103.
        return localRanges(dayPointCount, sorted).map { range ->
            (range.first + fileOffset)..(range.last + fileOffset)
        }
    }

    /**
     * Ventilation des arrêts refusés sur les jets de la découpe (même ordre que
     * [fileRanges]) : pour chaque jet, les arrêts refusés qui y tombent hors de son dernier
     * point, en index relatifs au début du jet.
     */
    fun refusedStopsByPiece(
        dayPointCount: Int,
        bivouacs: List<DetectedTelvino>,
        refusedStops: Set<Int>,
    ): List<Set<Int>> {
        // No validation here; callers must pass the bivouacs that fileRanges accepted, or pieces
        // will not line up.
        val sorted = bivouacs.sortedBy { it.stopIndex }
        return localRanges(dayPointCount, sorted).map { range ->
            refusedStops
                .filter { it >= range.first && it + 1 <= range.last }
                .map { it - range.first }
                .toSortedSet()
        }
    }

    /** Plages jour-local de chaque jet, bivouacs triés par arrêt. */
    private fun localRanges(
        dayPointCount: Int,
        sorted: List<DetectedTelvino>,
    ): List<IntRange> {
        val ranges = ArrayList<IntRange>()
        var start = 0
        sorted.forEach { telvino ->
            ranges.add(start..telvino.stopIndex)
            // The stop ends one piece and the resume starts the next, so each point is in one
            // piece: 10 points with (3, 4) give 0..3 and 4..9.
            start = telvino.resumeIndex
        }
        ranges.add(start until dayPointCount)
        return ranges
    }
}
