/*
 * Wraps a SettingsViewModel as a (PhotoStorageMode) -> Unit callback, and each call hands the
 * given mode to choosePhotoStorageMode.
 */
package com.telvino.app.ui.settings

import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.settings.SettingsViewModel

internal class ChoosePhotoStorageModeFunction(private val receiver: SettingsViewModel) : (PhotoStorageMode) -> Unit {
    override fun invoke(storageMode: PhotoStorageMode): Unit = receiver.choosePhotoStorageMode(storageMode)
}
