/*
 * Wraps a SettingsViewModel as a no-argument callback, and each call is forwarded unchanged to
 * dismissPhotoRecompressionReport.
 */
package com.telvino.app.ui.settings

import com.telvino.app.settings.SettingsViewModel

internal class DismissPhotoRecompressionReportFunction(private val receiver: SettingsViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.dismissPhotoRecompressionReport()
}
