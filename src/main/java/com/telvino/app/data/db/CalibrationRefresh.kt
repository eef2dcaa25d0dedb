/*
 * Derives a SpeedCalibration from logged days and stores it through SettingsPreferences, either
 * for a chosen set of tracks or for the whole journal. Both entry points flatten the days of the
 * matching tracks and pass them to calibrationOf. calibrationOf computes the speed first, because
 * the climbing penalty is derived from that speed.
 */
package com.telvino.app.data.db

import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.gpx.TrackStatsParameters
import com.telvino.app.data.prefs.SettingsPreferences

/**
 * Calibration de la vitesse tirée des journées du journal : vitesse sur le plat, pénalité de
 * dénivelé sur les montées raides, part des pauses. Un champ sans assez de données garde sa
 * valeur par défaut.
 */
object CalibrationRefresh {

    /** Calibre sur les traces [ids] et les retient comme sélection. */
    suspend fun refreshSelection(
        repository: LoggedTrackRepository,
        settingsPreferences: SettingsPreferences,
        ids: Set<String>,
    ) {
        // Ids with no logged days just add nothing. An empty set leaves every field at its
        // default.
        val days = repository.allDaysByTrackId().filterKeys { it in ids }.values.flatten()
        settingsPreferences.setSelectionCalibration(calibrationOf(days), ids)
    }

    /** Calibre sur tout le journal (calibration automatique). */
    suspend fun refreshAuto(repository: LoggedTrackRepository, settingsPreferences: SettingsPreferences) {
        val days = repository.allDaysByTrackId().values.flatten()
        settingsPreferences.setAutoCalibration(calibrationOf(days), TrackStatsParameters.ALGORITHM_VERSION)
    }

    /**
     * Inverse de la durée estimée (TrackStatsCalculator.statsWithDuration) : au plat,
     * h = km / vitesse ; en montée, h = (km + D+ / pénalité) / vitesse ; les pauses s'ajoutent
     * en part du temps en mouvement.
     */
    internal fun calibrationOf(days: List<LoggedTrackDayEntity>): SpeedCalibration {
        val default = SpeedCalibration.DEFAULT
        val flatHours = days.sumOf { it.flatHours ?: 0.0 }
        // Missing fields count as zero. For example, 12 000 m flat in 3 h gives 4 km/h, while zero
        // flat hours falls back to the default speed.
        val speed = (days.sumOf { it.flatDistanceMeters ?: 0.0 } / 1000.0 / flatHours)
            .takeIf { flatHours > 0.0 && it > 0.0 && it.isFinite() } ?: default.walkingSpeedKmh
        // Example: 2 steep hours at 4 km/h are worth 8 km of walking. Subtracting the 4 km
        // actually covered leaves 4 km of effort, and 800 m of gain over that gives a penalty of
        // 200 m per km.
        val steepEffortKm = days.sumOf { it.steepHours ?: 0.0 } * speed - days.sumOf { it.steepDistanceMeters ?: 0.0 } / 1000.0
        val penalty = (days.sumOf { it.steepGainMeters ?: 0.0 } / steepEffortKm)
            .takeIf { steepEffortKm > 0.0 && it > 0.0 && it.isFinite() } ?: default.elevationGainPenaltyMetersPerKm
        // Only days with both elapsed and stopped time count. For example, 10 h elapsed with 2 h
        // stopped gives 8 h moving and a 25 % pause share.
        val timed = days.filter { it.elapsedSeconds != null && it.stoppedHours != null }
        val stoppedHours = timed.sumOf { it.stoppedHours!! }
        val movingHours = timed.sumOf { it.elapsedSeconds!! / 3600.0 } - stoppedHours
        val pause = (stoppedHours / movingHours * 100.0)
            .takeIf { movingHours > 0.0 && it.isFinite() } ?: default.pauseFractionPercent
        return SpeedCalibration(speed, penalty, pause)
    }
}
