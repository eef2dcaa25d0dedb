package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Forwards to discardAndClose; both the close and the replace dialogs use it (after a replace
 * request, discardAndClose then opens the waiting track).
 */
internal class DiscardAndCloseAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.discardAndClose()
}
