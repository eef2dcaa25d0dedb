/*
 * Wraps a SettingsViewModel as a (Double) -> Unit callback that passes each value to
 * setManualPenalty.
 */
package com.telvino.app.ui.settings

import com.telvino.app.settings.SettingsViewModel

internal class SetManualPenaltyFunction(private val receiver: SettingsViewModel) : (Double) -> Unit {
    override fun invoke(penalty: Double): Unit = receiver.setManualPenalty(penalty)
}
