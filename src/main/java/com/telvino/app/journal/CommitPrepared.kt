package com.telvino.app.journal

import com.telvino.app.data.db.PreparedImport
import com.telvino.app.data.gpx.DetectedTelvino
import com.telvino.app.data.gpx.TELVINO_REVIEW_VERSION

/**
 * Reviewed imports commit the chosen splits and pauses. Unreviewed ones go through commitImport,
 * so both maps are ignored when reviewed is false.
 */
internal suspend fun JournalViewModel.commitPrepared(
    reviewed: Boolean,
    prepared: PreparedImport,
    splitsByDayPosition: Map<Int, List<DetectedTelvino>>,
    pausesByDayPosition: Map<Int, List<DetectedTelvino>>,
): String =
    if (reviewed) commitPreparedReviewed(prepared, splitsByDayPosition, pausesByDayPosition) else repository.commitImport(prepared)

/**
 * Commits a reviewed import with the chosen telvino splits and stop pauses, both keyed by the day's
 * position in the prepared import.
 */
private suspend fun JournalViewModel.commitPreparedReviewed(
    prepared: PreparedImport,
    splitsByDayPosition: Map<Int, List<DetectedTelvino>>,
    pausesByDayPosition: Map<Int, List<DetectedTelvino>>,
): String = repository.commitImportReviewed(prepared, splitsByDayPosition, TELVINO_REVIEW_VERSION, pausesByDayPosition)
