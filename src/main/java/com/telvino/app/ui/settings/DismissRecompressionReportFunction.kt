/*
 * Wraps a StorageUsageViewModel as a no-argument callback that forwards each call to
 * dismissRecompressionReport.
 */
package com.telvino.app.ui.settings

import com.telvino.app.settings.StorageUsageViewModel

internal class DismissRecompressionReportFunction(private val receiver: StorageUsageViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.dismissRecompressionReport()
}
