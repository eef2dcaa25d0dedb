/*
 * Wraps a SettingsViewModel as a no-argument callback that forwards each call to
 * dismissPhotoRecoveryError.
 */
package com.telvino.app.ui.settings

import com.telvino.app.settings.SettingsViewModel

internal class DismissPhotoRecoveryErrorFunction(private val receiver: SettingsViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.dismissPhotoRecoveryError()
}
