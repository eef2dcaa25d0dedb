/*
 * Adds up the elapsed and paused seconds stored for a track's days into a real duration and a
 * walking share.
 */
package com.telvino.app.data.gpx

import com.telvino.app.data.db.LoggedTrackDayEntity
import kotlin.math.roundToInt

/** Durée réelle d'une trace, lue dans les statistiques enregistrées de ses journées. */
object RealDurationCalculator {

    /**
     * Temps écoulé des journées horodatées (nuits exclues), et part de marche : la part de ce temps
     * hors pauses, quand les pauses de chaque journée horodatée sont connues.
     */
    data class RealDuration(val elapsedSeconds: Long, val walkingSharePercent: Int?)

    /** Durée cumulée de plusieurs traces, estimée si l'une d'elles n'a pas de durée réelle. */
    data class AggregatedDuration(val seconds: Long, val isEstimated: Boolean, val walkingSharePercent: Int?)

    /** `null` si aucune journée n'a d'heure. */
    fun forDays(days: List<LoggedTrackDayEntity>): RealDuration? {
        /**
         * Untimed days are ignored entirely, so a partly timed track reports only its timed days.
         */
        val timed = days.filter { it.elapsedSeconds != null }
        if (timed.isEmpty()) return null
        val elapsed = timed.sumOf { it.elapsedSeconds!! }
        /**
         * A single timed day with unknown pauses makes the share unknown for the whole track.
         */
        val paused = if (timed.all { it.pausedSeconds != null }) timed.sumOf { it.pausedSeconds!! } else null
        /**
         * Example: elapsed 3600 s and 7200 s with pauses of 900 s and 1800 s give 10800 s and 2700
         * s, so a share of 75 %. Zero elapsed time gives null instead of dividing by zero.
         */
        val share = paused?.takeIf { elapsed > 0 }?.let { (100.0 * (elapsed - it) / elapsed).roundToInt().coerceIn(0, 100) }
        return RealDuration(elapsed, share)
    }
}
