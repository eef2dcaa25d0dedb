package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Forwards to saveAndClose; both the close and the replace dialogs use it (after a replace request,
 * saveAndClose then opens the waiting track).
 */
internal class SaveAndCloseAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveAndClose()
}
