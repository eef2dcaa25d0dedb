package com.telvino.app.bilan

import androidx.annotation.StringRes
import com.telvino.app.R
import com.telvino.app.data.db.LoggedTrackDayEntity
import com.telvino.app.data.db.LoggedTrackEntity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Les records personnels du bilan. */
enum class BilanRecordKind(@StringRes val labelRes: Int) {
    MAX_DISTANCE_DAY(R.string.bilan_record_label_max_distance_day),
    MAX_GAIN_DAY(R.string.bilan_record_label_max_gain_day),
    MAX_ALTITUDE(R.string.bilan_record_label_max_altitude),
    HIGHEST_TELVINO(R.string.bilan_record_label_highest_telvino),
    BIGGEST_TREK(R.string.bilan_record_label_biggest_trek),
    KM_EFFORT(R.string.bilan_record_label_km_effort),
    VAM(R.string.bilan_record_label_vam),
}

/** Un record personnel, tenu par une trace (et l'une de ses journées, s'il y a lieu). */
data class BilanRecord(
    val kind: BilanRecordKind,
    val value: Double,
    val trackId: String,
    val trackName: String,
    val date: LocalDate?,
    val dayIndex: Int? = null,
)

/**
 * Les records des traces [tracks], dans l'ordre de [BilanRecordKind] ; un record sans valeur
 * positive est absent. Par journée : distance (m), D+ (m), altitude maximale (m), altitude de fin
 * d'une journée suivie d'une nuit (m), km-effort (km + D+ / 100) et vitesse ascensionnelle en
 * montée (m/h) ; par trace : nombre de journées.
 */
fun bilanRecords(
    tracks: List<LoggedTrackEntity>,
    daysByTrackId: Map<String, List<LoggedTrackDayEntity>>,
    zone: ZoneId = ZoneId.systemDefault(),
): List<BilanRecord> {
    fun date(millis: Long) = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
    val days = daysWithNights(tracks, daysByTrackId)

    fun dayRecord(kind: BilanRecordKind, nightsOnly: Boolean = false, value: (LoggedTrackDayEntity) -> Double?): BilanRecord? =
        days.filter { !nightsOnly || it.third }
            .mapNotNull { day -> value(day.second)?.takeIf { it > 0 }?.let { day to it } }
            .maxByOrNull { it.second }
            ?.let { (day, v) ->
                val (track, entity) = day
                BilanRecord(kind, v, track.id, track.name, date(entity.startedAtMillis ?: track.startedAt), entity.dayIndex)
            }

    val biggestTrek = tracks.maxByOrNull { daysByTrackId[it.id].orEmpty().size }
        ?.let { BilanRecord(BilanRecordKind.BIGGEST_TREK, daysByTrackId[it.id].orEmpty().size.toDouble(), it.id, it.name, date(it.startedAt)) }
    return listOfNotNull(
        dayRecord(BilanRecordKind.MAX_DISTANCE_DAY) { it.distanceMeters },
        dayRecord(BilanRecordKind.MAX_GAIN_DAY) { it.elevationGainMeters },
        dayRecord(BilanRecordKind.MAX_ALTITUDE) { it.maxElevationMeters },
        dayRecord(BilanRecordKind.HIGHEST_TELVINO, nightsOnly = true) { it.lastPointElevationMeters },
        biggestTrek?.takeIf { it.value > 0 },
        dayRecord(BilanRecordKind.KM_EFFORT) { day -> day.distanceMeters?.let { it / 1000.0 + (day.elevationGainMeters ?: 0.0) / 100.0 } },
        dayRecord(BilanRecordKind.VAM) { day -> day.steepHours?.takeIf { it > 0 }?.let { hours -> day.steepGainMeters?.div(hours) } },
    )
}
