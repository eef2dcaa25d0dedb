/*
 * Forwards the repository's photoStorageSummary(), passing its nullable result through unchanged.
 */
package com.telvino.app.settings

import com.telvino.app.data.db.PhotoStorageSummary

internal suspend fun SettingsViewModel.loadPhotoStorageSummary(): PhotoStorageSummary? =
    loggedTrackRepository.photoStorageSummary()
