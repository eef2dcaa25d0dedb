package com.telvino.app.data.gpx

import com.telvino.app.data.model.TrackPoint
import java.time.ZoneId

/**
 * Statistiques d'une journée du journal, calculées depuis ses points.
 *
 * Immuable : même entrée, même résultat.
 *
 * @param startedAtMillis instant du premier point, en millisecondes depuis l'époque Unix
 * @param elapsedSeconds durée écoulée de la journée
 * @param maxElevationMeters altitude maximale rencontrée
 * @param lastPointElevationMeters altitude du dernier point
 */
data class JournalDayStats(
    val startedAtMillis: Long?,
    val elapsedSeconds: Long?,
    val sums: DaySegmentSums,
    val stats: TrackStats,
    val maxElevationMeters: Double?,
    val lastPointElevationMeters: Double?,
    val bivouacs: List<DetectedTelvino>,
    /**
     * Nuits détectées mais refusées, telles que renvoyées par
     * [DayBivouacs.nights].
     */
    val refusedNights: List<DetectedTelvino> = emptyList(),
) {
    companion object {
        /**
         * @param calibration calibration des vitesses utilisée pour les statistiques
         * @param zoneFor fuseau horaire d'un point
         * @param refusedStops pauses candidates à exclure
         */
        fun of(
            points: List<TrackPoint>,
            calibration: SpeedCalibration = SpeedCalibration.DEFAULT,
            zoneFor: (TrackPoint) -> ZoneId = LocalZone::forPoint,
            refusedStops: Set<Int> = emptySet(),
        ): JournalDayStats {
            // Nights are computed once so the elapsed time, sums and stats all use the same split:
            // kept bivouacs break the series, while refused nights feed only the forced pauses of
            // the sums.
            val nights = DayBivouacs.nights(points, refusedStops, zoneFor)
            val bivouacs = nights.bivouacs
            // With no points, the start, max altitude and last altitude are null. The max skips
            // points without altitude; the last altitude is null when the final point has none,
            // even if earlier points do.
            return JournalDayStats(
                startedAtMillis = points.firstOrNull()?.time?.toEpochMilli(),
                elapsedSeconds = DayBivouacs.elapsedSeconds(points, bivouacs),
                sums = DayBivouacs.segmentSums(
                    points, bivouacs, forcedPauses = DayBivouacs.forcedPauses(nights.refused),
                ),
                stats = TrackStatsCalculator.compute(
                    points, calibration,
                    breaks = DayBivouacs.seriesBreaks(points, bivouacs),
                ),
                maxElevationMeters = points.mapNotNull { it.elevationMeters }.maxOrNull(),
                lastPointElevationMeters = points.lastOrNull()?.elevationMeters,
                bivouacs = bivouacs,
                // Exposées telles quelles.
                refusedNights = nights.refused,
            )
        }
    }
}
