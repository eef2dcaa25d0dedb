/*
 * Reloads journal state from the repository into the view model's backing values: track list,
 * tags, which tracks have photos, and a per-track day summary.
 */
package com.telvino.app.journal

import com.telvino.app.data.gpx.RealDurationCalculator
import com.telvino.app.data.model.TrekDayDates

import java.time.ZoneId

suspend fun JournalViewModel.refreshTracks() {
    _tracks.value = repository.list()
    _tagsByTrackId.value = repository.tagsByTrackId()
    _trackIdsWithPhotos.value = repository.trackIdsWithPhotos()
    // Dates are derived in the device's current zone, so a zone change shifts them only on the
    // next refresh.
    val zone = ZoneId.systemDefault()
    // Only tracks present as keys in allDaysByTrackId get a JournalDayInfo entry.
    _dayInfoByTrackId.value = repository.allDaysByTrackId().mapValues { (_, days) ->
        JournalDayInfo(
            dayCount = days.size,
            dates = TrekDayDates.ofStartAndElapsed(
                days.map { d -> d.startedAtMillis to d.elapsedSeconds },
                zone
            ),
            realDuration = RealDurationCalculator.forDays(days),
            // Only days explicitly flagged without elevation make it partial; an unknown (null) flag counts as available
            elevationAvailable = days.none { it.elevationAvailable == false }
        )
    }
}
