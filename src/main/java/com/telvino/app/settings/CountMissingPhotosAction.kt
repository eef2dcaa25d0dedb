package com.telvino.app.settings

import kotlinx.coroutines.CoroutineScope

/**
 * Suspending lambda with a CoroutineScope receiver, returning the repository's missing-photo file
 * count.
 */
private class CountMissingPhotosAction(
    private val model: SettingsViewModel,
) : suspend CoroutineScope.() -> Int {
    override suspend operator fun invoke(scope: CoroutineScope): Int =
        model.loggedTrackRepository.countMissingPhotoFiles()
}
