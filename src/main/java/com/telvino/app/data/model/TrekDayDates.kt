package com.telvino.app.data.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Turns recorded day segments into the sorted, distinct local dates a trek's header is built from —
 * [TrekDatesFormatter] turns those dates into wording.
 */
object TrekDayDates {
    /**
     * [days] as each day's points; each day contributes its first and last timestamped points,
     * skipping points without a time.
     */
    fun of(days: List<List<TrackPoint>>, zone: ZoneId): List<LocalDate> =
        ofBounds(days.map { pts -> pts.firstOrNull { it.time != null }?.time to pts.lastOrNull { it.time != null }?.time }, zone)

    /**
     * [days] as each hiking day's recorded `(startedAt ms, elapsedSec)`.
     */
    fun ofStartAndElapsed(days: List<Pair<Long?, Long?>>, zone: ZoneId): List<LocalDate> =
        ofBounds(days.map { (start, elapsed) ->
            start?.let { Instant.ofEpochMilli(it) } to start?.let { s ->
                elapsed?.let { Instant.ofEpochMilli(s + it * 1_000) }
            }
        }, zone)

    /**
     * Both ends of each day are kept, so a day crossing midnight in [zone] yields two dates. A day
     * with neither bound contributes nothing, and overlapping dates across days merge.
     */
    private fun ofBounds(days: List<Pair<Instant?, Instant?>>, zone: ZoneId): List<LocalDate> =
        days.flatMap { (first, last) -> listOfNotNull(first, last) }
            .map { it.atZone(zone).toLocalDate() }
            .distinct()
            .sorted()
}
