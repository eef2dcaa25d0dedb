package com.telvino.app.bilan

import com.telvino.app.data.db.LoggedTrackDayEntity
import com.telvino.app.data.db.LoggedTrackEntity
import com.telvino.app.data.gpx.RealDurationCalculator
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

/** Totaux du journal : distance et dénivelé des journées, durée réelle (null sans heure), nombre de sorties. */
data class BilanTotals(
    val distanceMeters: Double,
    val elevationGainMeters: Double,
    val durationSeconds: Long?,
    val count: Int,
)

/** Le bilan du journal : totaux, une série mensuelle par métrique, mois le plus actif et records. */
data class Bilan(
    val totals: BilanTotals,
    val series: Map<ProgressionMetric, ProgressionSeries>,
    val insight: MostActiveMonthInsight?,
    val records: List<BilanRecord>,
)

/**
 * Le bilan des traces [tracks] et de leurs journées. Une journée compte dans le mois où elle
 * commence, une sortie dans le mois de départ de sa trace ; les mois vont du mois de la première
 * sortie à [now].
 */
fun bilanOf(
    tracks: List<LoggedTrackEntity>,
    daysByTrackId: Map<String, List<LoggedTrackDayEntity>>,
    now: YearMonth = YearMonth.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): Bilan {
    val days = tracks.flatMap { daysByTrackId[it.id].orEmpty() }
    val totals = BilanTotals(
        distanceMeters = days.sumOf { it.distanceMeters ?: 0.0 },
        elevationGainMeters = days.sumOf { it.elevationGainMeters ?: 0.0 },
        durationSeconds = RealDurationCalculator.forDays(days)?.elapsedSeconds,
        count = tracks.size,
    )
    return Bilan(totals, progression(tracks, daysByTrackId, now, zone), mostActiveMonth(tracks, zone), bilanRecords(tracks, daysByTrackId, zone))
}

/** Chaque journée des traces [tracks], avec sa trace et si une nuit la suit (toute journée sauf la dernière de sa trace). */
internal fun daysWithNights(
    tracks: List<LoggedTrackEntity>,
    daysByTrackId: Map<String, List<LoggedTrackDayEntity>>,
): List<Triple<LoggedTrackEntity, LoggedTrackDayEntity, Boolean>> = tracks.flatMap { track ->
    val days = daysByTrackId[track.id].orEmpty()
    days.mapIndexed { index, day -> Triple(track, day, index < days.lastIndex) }
}

private fun monthOf(millis: Long, zone: ZoneId): YearMonth = YearMonth.from(Instant.ofEpochMilli(millis).atZone(zone))

/**
 * Les séries mensuelles : sorties, km, D+, vitesse en mouvement (km/h, null pour un mois sans
 * journée horodatée) et bivouacs (les nuits qui suivent les journées non finales).
 */
private fun progression(
    tracks: List<LoggedTrackEntity>,
    daysByTrackId: Map<String, List<LoggedTrackDayEntity>>,
    now: YearMonth,
    zone: ZoneId,
): Map<ProgressionMetric, ProgressionSeries> {
    val first = tracks.minOfOrNull { monthOf(it.startedAt, zone) }
    val months = generateSequence(first) { it.plusMonths(1) }.takeWhile { it <= now }.toList()
    val outings = tracks.groupingBy { monthOf(it.startedAt, zone) }.eachCount()
    // Each day, by the month it starts in, with whether a night follows it.
    val daysByMonth = daysWithNights(tracks, daysByTrackId)
        .groupBy({ (track, day) -> monthOf(day.startedAtMillis ?: track.startedAt, zone) }, { it.second to it.third })

    fun value(metric: ProgressionMetric, month: YearMonth): Double? {
        val days = daysByMonth[month].orEmpty()
        return when (metric) {
            ProgressionMetric.SORTIES -> (outings[month] ?: 0).toDouble()
            ProgressionMetric.KM -> days.sumOf { it.first.distanceMeters ?: 0.0 } / 1000.0
            ProgressionMetric.DPLUS -> days.sumOf { it.first.elevationGainMeters ?: 0.0 }
            ProgressionMetric.VITESSE -> {
                val timed = days.map { it.first }.filter { (it.elapsedSeconds ?: 0) > 0 && it.distanceMeters != null }
                val movingSeconds = timed.sumOf { it.elapsedSeconds!! - (it.pausedSeconds ?: 0.0) }
                if (movingSeconds > 0) timed.sumOf { it.distanceMeters!! } / movingSeconds * 3.6 else null
            }
            ProgressionMetric.BIVOUACS -> days.count { it.second }.toDouble()
        }
    }
    return ProgressionMetric.entries.associateWith { metric ->
        ProgressionSeries(metric, months.map { MonthPoint(it, value(metric, it)) })
    }
}

/** Le mois de l'année aux sorties cumulées les plus nombreuses (le premier en cas d'égalité) ; null sans sortie. */
private fun mostActiveMonth(tracks: List<LoggedTrackEntity>, zone: ZoneId): MostActiveMonthInsight? {
    val starts = tracks.map { Instant.ofEpochMilli(it.startedAt).atZone(zone) }
    val (month, count) = starts.groupingBy { it.monthValue }.eachCount().toSortedMap().maxByOrNull { it.value } ?: return null
    return MostActiveMonthInsight(month, count, starts.minOf { it.year })
}
