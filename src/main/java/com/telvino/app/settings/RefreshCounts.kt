package com.telvino.app.settings

/** Reads the journal counts from the DB, then refreshes auto-calibration. */
internal suspend fun SettingsViewModel.refreshCounts() {
    // The track count is the size of the full list, so every track row is loaded.
    _journalTrackCount.value = loggedTrackRepository.list().size
    _journalPhotoCount.value = loggedTrackRepository.countAllPhotos()
    _missingPhotoCount.value = loggedTrackRepository.countMissingPhotoFiles()
    refreshAutoCalibration()
}
