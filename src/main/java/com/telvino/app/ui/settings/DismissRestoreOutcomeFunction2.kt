package com.telvino.app.ui.settings

import com.telvino.app.settings.SettingsViewModel

/**
 * Same forwarding as DismissRestoreOutcomeFunction: both call dismissRestoreOutcome.
 */
internal class DismissRestoreOutcomeFunction1(private val receiver: SettingsViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.dismissRestoreOutcome()
}
