/*
 * Exposes the repository's countAllPhotos() result to the settings view model.
 */
package com.telvino.app.settings

internal suspend fun SettingsViewModel.countPhotosForPurge(): Int =
    loggedTrackRepository.countAllPhotos()
