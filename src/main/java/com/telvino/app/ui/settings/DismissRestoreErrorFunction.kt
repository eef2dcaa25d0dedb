package com.telvino.app.ui.settings

import com.telvino.app.settings.SettingsViewModel

/**
 * Closes the restore error dialog; like DismissRestoreOutcomeFunction, it calls dismissRestoreOutcome.
 */
internal class DismissRestoreErrorFunction(private val receiver: SettingsViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.dismissRestoreOutcome()
}
