/*
 * Wraps a SettingsViewModel as a (SpeedCalibrationMode) -> Unit callback, and each call hands the
 * given mode straight to setMode.
 */
package com.telvino.app.ui.settings

import com.telvino.app.data.prefs.SpeedCalibrationMode
import com.telvino.app.settings.SettingsViewModel

internal class SetModeFunction(private val receiver: SettingsViewModel) : (SpeedCalibrationMode) -> Unit {
    override fun invoke(mode: SpeedCalibrationMode): Unit = receiver.setMode(mode)
}
