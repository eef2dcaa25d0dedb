package com.telvino.app.data.gpx

import com.telvino.app.data.model.DayJunctions
import com.telvino.app.data.model.TrackPoint
import java.time.Duration
import java.time.ZoneId

/**
 * Les haltes nocturnes (bivouacs) d'un tracé : détection, refus par l'utilisateur, durée
 * retranchée au temps écoulé, découpe du tracé en tronçons et sommes par tronçon.
 */
object DayBivouacs {

    /** Les nuits que cette règle reconnaît (avant le refus — cf. [effective]). */
    fun detect(points: List<TrackPoint>, zoneFor: (TrackPoint) -> ZoneId = LocalZone::forPoint): List<DetectedTelvino> =
        TelvinoDetector.detect(points, zoneFor)

    /**
     * Les nuits retenues, et celles que l'utilisateur a refusées (cf. [forcedPauses]).
     */
    data class DayNights(val bivouacs: List<DetectedTelvino>, val refused: List<DetectedTelvino>)

    /** Sépare les nuits détectées en retenues et refusées, selon leur indice d'arrêt. */
    fun nights(
        points: List<TrackPoint>,
        refusedStops: Set<Int>,
        zoneFor: (TrackPoint) -> ZoneId = LocalZone::forPoint,
    ): DayNights {
        val all = detect(points, zoneFor)
        // No refusals means every detected night is kept, so the partition is skipped.
        if (refusedStops.isEmpty()) return DayNights(bivouacs = all, refused = emptyList())
        val split = all.partition { it.stopIndex in refusedStops }
        return DayNights(bivouacs = split.second, refused = split.first)
    }

    /** Les nuits réellement comptées. */
    fun effective(
        points: List<TrackPoint>,
        refusedStops: Set<Int>,
        zoneFor: (TrackPoint) -> ZoneId = LocalZone::forPoint,
    ): List<DetectedTelvino> = nights(points, refusedStops, zoneFor).bivouacs

    /** Les intervalles (arrêt, reprise) des nuits refusées, à traiter comme pauses forcées. */
    fun forcedPauses(refused: List<DetectedTelvino>): List<Pair<Int, Int>> =
        refused.map { it.stopIndex to it.resumeIndex }

    /** La durée qu'elles font sauter. */
    fun gapDuration(bivouacs: List<DetectedTelvino>): Duration =
        bivouacs.fold(Duration.ZERO) { total, b -> total + Duration.between(b.stopAt, b.resumeAt) }

    /** La même durée en secondes. */
    fun gapSeconds(bivouacs: List<DetectedTelvino>): Double =
        gapDuration(bivouacs).toMillis() / 1000.0

    /**
     * Le temps écoulé entre le premier et le dernier point, moins la durée des nuits.
     *
     * [null] si l'un de ces deux points n'a pas d'heure, ou si le résultat n'est pas positif.
     */
    fun elapsedSeconds(points: List<TrackPoint>, bivouacs: List<DetectedTelvino>): Long? {
        val start = points.firstOrNull()?.time ?: return null
        val end = points.lastOrNull()?.time ?: return null
        // If the nights total more than the span, the result is zero or negative and gives null
        // below.
        val remaining = Duration.between(start, end).minus(gapDuration(bivouacs)).seconds
        return remaining.takeIf { it > 0L }
    }

    /**
     * Le tracé coupé aux nuits : un intervalle d'indices par tronçon, de la reprise précédente
     * jusqu'à l'arrêt suivant inclus, puis de la dernière reprise jusqu'au dernier point.
     */
    fun pieces(pointCount: Int, bivouacs: List<DetectedTelvino>): List<IntRange> {
        // With at least one point there is always a final piece, even without nights.
        if (pointCount <= 0) return emptyList()
        val pieces = mutableListOf<IntRange>()
        var start = 0
        for (b in bivouacs.sortedBy { it.stopIndex }) {
            // The stop point ends this piece and the resume point starts the next, so the night's
            // inner points belong to no piece. Example: 10 points, stop 3, resume 6 give 0..3 and
            // 6..9.
            pieces += start..b.stopIndex
            start = b.resumeIndex
        }
        pieces += start..(pointCount - 1)
        return pieces
    }

    /**
     * Les coupures d'enregistrement, les arrêts des nuits comptant comme jonctions
     * (cf. [DayJunctions.recordingGaps]).
     */
    fun seriesBreaks(points: List<TrackPoint>, bivouacs: List<DetectedTelvino>): Set<Int> =
        DayJunctions.recordingGaps(points, bivouacs.map { it.stopIndex })

    /**
     * Les pauses et les étapes d'un tracé, calculées tronçon par tronçon entre les nuits,
     * pauses forcées comprises.
     */
    data class PausesAndSegments(
        val pauses: List<TrackPause>,
        val segments: List<TrackSegment>,
    )

    fun pausesAndSegments(
        points: List<TrackPoint>,
        bivouacs: List<DetectedTelvino>,
        parameters: AnalysisParameters = AnalysisParameters.DEFAULT,
        forcedPauses: List<Pair<Int, Int>> = emptyList(),
    ): PausesAndSegments {
        // Sans nuit : tout le tracé d'un seul tenant.
        if (bivouacs.isEmpty()) {
            val pauses = TrackPauseDetector.detect(points, parameters, forcedPauses)
            return PausesAndSegments(pauses, segmentsAroundForcedPauses(points, pauses, forcedPauses))
        }
        val pauses = mutableListOf<TrackPause>()
        val segments = mutableListOf<TrackSegment>()
        for (piece in pieces(points.size, bivouacs)) {
            // The end index of subList is exclusive, hence the +1.
            val slice = points.subList(piece.first, piece.last + 1)
            // Only forced pauses lying wholly inside the piece are kept, shifted to slice indices.
            // Example: piece 6..9 turns (7,8) into (1,2), and a pause that crosses a night is
            // dropped.
            val forcedHere = forcedPauses
                .filter { it.first >= piece.first && it.second <= piece.last }
                .map { (s, e) -> (s - piece.first) to (e - piece.first) }
            val pausesInPiece = TrackPauseDetector.detect(slice, parameters, forcedHere)
            // Indices go back from slice-relative to whole-track.
            pauses += pausesInPiece.map { p ->
                p.copy(startIndex = p.startIndex + piece.first, endIndex = p.endIndex + piece.first)
            }
            segments += segmentsAroundForcedPauses(slice, pausesInPiece, forcedHere).map { s ->
                s.copy(startIndex = s.startIndex + piece.first, endIndex = s.endIndex + piece.first)
            }
        }
        return PausesAndSegments(pauses, segments)
    }

    /**
     * Les étapes du tracé découpé autour des pauses forcées valides (bornes dans le tracé,
     * ordonnées et horodatées) ; les pauses sont rognées à chaque morceau et ré-indexées.
     */
    private fun segmentsAroundForcedPauses(
        points: List<TrackPoint>,
        pauses: List<TrackPause>,
        forced: List<Pair<Int, Int>>,
    ): List<TrackSegment> {
        val ranges = forced
            .filter {
                // Drops ranges that fall outside the slice, are reversed or empty, or have an
                // untimed end. Sorting by start lets the sweep below run in a single pass.
                it.first >= 0 && it.second <= points.lastIndex && it.first < it.second &&
                    points[it.first].time != null && points[it.second].time != null
            }
            .sortedBy { it.first }
        if (ranges.isEmpty()) return TrackSegmenter.segment(points, pauses = pauses)

        val pieces = mutableListOf<IntRange>()
        var start = 0
        for ((pauseStart, pauseEnd) in ranges) {
            // A range starting before the current start overlaps the previous one, so it adds no
            // piece, and start only moves forward. Example: ranges (2,5) and (4,8) give pieces
            // 0..2 and 8..last.
            if (pauseStart >= start) pieces += start..pauseStart
            start = maxOf(start, pauseEnd)
        }
        pieces += start..points.lastIndex

        val segments = mutableListOf<TrackSegment>()
        for (piece in pieces) {
            val slice = points.subList(piece.first, piece.last + 1)
            // Each pause is clipped to the piece and rebased to it. If the clipped part spans
            // fewer than two points or has an untimed end, it is dropped. Its seconds are
            // recomputed from the clipped ends, so they can be shorter than the original pause's.
            val pausesHere = pauses.mapNotNull { pause ->
                val localStart = maxOf(pause.startIndex, piece.first)
                val localEnd = minOf(pause.endIndex, piece.last)
                if (localEnd <= localStart) return@mapNotNull null
                if (points[localStart].time == null || points[localEnd].time == null) {
                    return@mapNotNull null
                }
                TrackPause(
                    startIndex = localStart - piece.first,
                    endIndex = localEnd - piece.first,
                    seconds = (points[localEnd].time!!.toEpochMilli() -
                        points[localStart].time!!.toEpochMilli()) / 1000.0,
                )
            }
            segments += TrackSegmenter.segment(slice, pauses = pausesHere).map { s ->
                s.copy(startIndex = s.startIndex + piece.first, endIndex = s.endIndex + piece.first)
            }
        }
        return segments
    }

    /**
     * Les sommes du tracé, découpées comme [pausesAndSegments] ; sans nuit ni pause forcée,
     * les sommes du tracé entier.
     */
    fun segmentSums(
        points: List<TrackPoint>,
        bivouacs: List<DetectedTelvino>,
        parameters: AnalysisParameters = AnalysisParameters.DEFAULT,
        forcedPauses: List<Pair<Int, Int>> = emptyList(),
    ): DaySegmentSums {
        // With nothing to cut at, the sums cover the whole track at once.
        if (bivouacs.isEmpty() && forcedPauses.isEmpty()) return DaySegmentSums.of(points, parameters)
        val segs = pausesAndSegments(points, bivouacs, parameters, forcedPauses)
        return DaySegmentSums(
            DaySegmentAggregate.of(segs.segments, parameters),
            segs.pauses.sumOf { it.seconds },
            PaceBandSum.of(segs.segments, parameters),
        )
    }
}
