package com.telvino.app.journal

import com.telvino.app.data.db.CalibrationRefresh

/**
 * Refreshes the calibration from the selected [ids] using the repository and the settings preferences.
 */
suspend fun JournalViewModel.confirmCalibrationSelection(ids: Set<String>) {
    // Passes ids through unchanged; an empty set is not rejected here.
    CalibrationRefresh.refreshSelection(repository, settingsPreferences, ids)
}
