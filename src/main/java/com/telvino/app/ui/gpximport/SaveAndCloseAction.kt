package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Forwards to saveAndClose, the same method that SaveAndReplaceAction calls.
 */
internal class SaveAndCloseAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveAndClose()
}
