/*
 * Wraps a SettingsViewModel as a (Double) -> Unit callback that passes each value to
 * setManualPause.
 */
package com.telvino.app.ui.settings

import com.telvino.app.settings.SettingsViewModel

internal class SetManualPauseFunction(private val receiver: SettingsViewModel) : (Double) -> Unit {
    override fun invoke(pause: Double): Unit = receiver.setManualPause(pause)
}
