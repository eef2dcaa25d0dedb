package com.telvino.app.data.gpx

import com.telvino.app.data.model.TrackPoint
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Détecte les bivouacs :
 *  - durée : écart de timestamps ENTRE deux points consécutifs du fichier >= 14 400 s ;
 *  - heures "night" : 19h-5h (heure LOCALE de la position du point précédant le creux).
 *
 * On raisonne en HEURE LOCALE du fuseau fourni par [zoneFor] (par défaut [LocalZone.forPoint]).
 */
object TelvinoDetector {
    const val MIN_GAP_SECONDS = 14_400L
    const val NIGHT_START_HOUR = 19
    const val NIGHT_END_HOUR = 5

    /** Au-delà de 24 h le creux chevauche forcément la nuit (19-5 h) quelle que soit son heure. */
    private const val ALWAYS_TOUCHES_SECONDS = 86_400L

    fun detect(
        points: List<TrackPoint>,
        zoneFor: (TrackPoint) -> ZoneId = LocalZone::forPoint
    ): List<DetectedTelvino> {
        val result = mutableListOf<DetectedTelvino>()
        for (i in 0 until points.size - 1) {
            // Only direct neighbours are compared; a point without time breaks the pair rather
            // than being bridged.
            val startTime = points[i].time ?: continue
            val endTime = points[i + 1].time ?: continue

            val duration = Duration.between(startTime, endTime)
            // Exactly four hours qualifies; reversed timestamps give a negative duration and are
            // skipped.
            if (duration < Duration.ofSeconds(MIN_GAP_SECONDS)) continue

            // Zone de la position du point précédant le creux.
            val zone = zoneFor(points[i])
            if (!touchesNight(startTime, endTime, duration, zone)) continue

            result.add(DetectedTelvino(i, i + 1, startTime, endTime, zone))
        }
        return result
    }

    private fun touchesNight(start: Instant, end: Instant, duration: Duration, zone: ZoneId): Boolean {
        if (duration.seconds > ALWAYS_TOUCHES_SECONDS) return true

        // Start one day early: a gap beginning at 02:00 lies in the night that opened at 19:00 the
        // day before.
        var day = start.atZone(zone).toLocalDate().minusDays(1)
        val lastDay = end.atZone(zone).toLocalDate()
        while (!day.isAfter(lastDay)) {
            val nightStart = ZonedDateTime.of(day, LocalTime.of(NIGHT_START_HOUR, 0), zone).toInstant()
            val nightEnd = ZonedDateTime
                .of(day.plusDays(1), LocalTime.of(NIGHT_END_HOUR, 0), zone).toInstant()
            // A gap ending exactly at 19:00 counts, but one starting exactly at 05:00 does not.
            if (start < nightEnd && nightStart <= end) return true
            day = day.plusDays(1)
        }
        return false
    }
}
