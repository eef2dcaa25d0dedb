/*
 * Prepares one picked source for import with the currently active calibration, then looks for an
 * existing matching track, returning both so the caller can decide before saving.
 */
package com.telvino.app.journal

import android.net.Uri

import com.telvino.app.data.db.DuplicateMatch
import com.telvino.app.data.db.PreparedImport

suspend fun JournalViewModel.prepareSeparateImport(source: Uri): Pair<PreparedImport, DuplicateMatch?> {
    val prepared = repository.prepareImport(
        cr = contentResolver,
        sources = listOf(source),
        calibration = activeCalibration.value
    )
    val duplicate = repository.findDuplicate(prepared)
    return prepared to duplicate
}
