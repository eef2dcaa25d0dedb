package com.telvino.app.bilan

import java.time.LocalDate

/** Les records personnels du bilan. */
enum class BilanRecordKind { MAX_DISTANCE_DAY, MAX_GAIN_DAY, MAX_ALTITUDE, HIGHEST_TELVINO, BIGGEST_TREK, KM_EFFORT, VAM }

/** Un record personnel, tenu par une trace (et l'une de ses journées, s'il y a lieu). */
data class BilanRecord(
    val kind: BilanRecordKind,
    val value: Double,
    val trackId: String,
    val trackName: String,
    val date: LocalDate?,
    val dayIndex: Int? = null,
)
