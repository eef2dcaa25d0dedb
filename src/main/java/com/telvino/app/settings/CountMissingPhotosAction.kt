package com.telvino.app.settings

import kotlinx.coroutines.CoroutineScope

/**
 * Suspending action run in a CoroutineScope, returning the repository's missing-photo file
 * count.
 */
internal class CountMissingPhotosAction(
    private val model: SettingsViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope): Int =
        model.loggedTrackRepository.countMissingPhotoFiles()
}
