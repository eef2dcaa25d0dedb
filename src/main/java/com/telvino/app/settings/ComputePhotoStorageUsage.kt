/*
 * Builds an AppStorageUsage by handing the application context and the repository's allPhotos()
 * list to AppStorageUsageCalculator.compute.
 */
package com.telvino.app.settings

import com.telvino.app.data.storage.AppStorageUsage
import com.telvino.app.data.storage.AppStorageUsageCalculator

internal suspend fun SettingsViewModel.computePhotoStorageUsage(): AppStorageUsage =
    AppStorageUsageCalculator.compute(getApplication(), loggedTrackRepository.allPhotos())
