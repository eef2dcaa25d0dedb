package com.telvino.app.settings

/**
 * Suspending action returning the repository's missing-photo file count.
 */
internal class CountMissingPhotosAction(
    private val model: SettingsViewModel,
) {
    suspend operator fun invoke(): Int =
        model.loggedTrackRepository.countMissingPhotoFiles()
}
