/*
 * Wraps a SettingsViewModel as a (Double) -> Unit callback that passes each value to
 * setManualSpeed.
 */
package com.telvino.app.ui.settings

import com.telvino.app.settings.SettingsViewModel

internal class SetManualSpeedFunction(private val receiver: SettingsViewModel) : (Double) -> Unit {
    override fun invoke(speed: Double): Unit = receiver.setManualSpeed(speed)
}
