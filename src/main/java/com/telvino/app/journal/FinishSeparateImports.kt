package com.telvino.app.journal

import com.telvino.app.data.operations.ExclusiveOperation
import com.telvino.app.data.operations.ExclusiveOperations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Conclut l'import séparé : auto-calibration si au moins une trace a été importée,
 * déverrouillage de l'opération exclusive, puis publication du rapport pour l'écran.
 */
internal suspend fun JournalViewModel.finishSeparateImports(
    imported: Int,
    report: SeparateImportReport,
) {
    try {
        if (imported > 0) {
            _importProgress.value = ImportProgress.Calibrating
            withContext(Dispatchers.IO) { refreshAutoCalibration() }
        }
    } finally {
        // Runs even if calibration throws or is cancelled, so the import lock is always released.
        _importProgress.value = null
        ExclusiveOperations.finish(ExclusiveOperation.JOURNAL_IMPORT)
    }
    // Reached only if calibration did not throw.
    _separateImportReport.value = report
}
