/*
 * Wraps a SettingsViewModel as a (Boolean) -> Unit callback, and each call passes the flag
 * unchanged to setNonFreeFeaturesDisabled.
 */
package com.telvino.app.ui.settings

import com.telvino.app.settings.SettingsViewModel

internal class SetNonFreeFeaturesDisabledFunction(private val receiver: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(disabled: Boolean): Unit = receiver.setNonFreeFeaturesDisabled(disabled)
}
