package com.telvino.app.data.db

import com.telvino.app.data.gpx.JournalDayStats

/** Builds the stored-stats update for the day row [dayId] from a day's
  * computed stats, tagged with the given [contentHash]. */
internal fun JournalDayStats.toDayStatsUpdate(
    dayId: Long,
    contentHash: String,
): DayStatsUpdate = DayStatsUpdate(
    id = dayId,
    contentHash = contentHash,
    startedAtMillis = startedAtMillis,
    elapsedSeconds = elapsedSeconds,
    aggregate = sums.aggregate,
    distanceMeters = stats.distanceMeters,
    elevationGainMeters = stats.elevationGainMeters,
    elevationLossMeters = stats.elevationLossMeters,
    pausedSeconds = sums.pausedSeconds,
    paceBands = sums.paceBands,
    elevationAvailable = stats.elevationAvailable,
)
