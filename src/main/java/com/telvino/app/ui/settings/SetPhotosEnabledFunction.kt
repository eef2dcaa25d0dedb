/*
 * Wraps a SettingsViewModel as a (Boolean) -> Unit callback, and each call passes the flag
 * unchanged to setPhotosEnabled.
 */
package com.telvino.app.ui.settings

import com.telvino.app.settings.SettingsViewModel

internal class SetPhotosEnabledFunction(private val receiver: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean): Unit = receiver.setPhotosEnabled(enabled)
}
