package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Replace dialog: forwards to saveAndClose, which then opens the waiting track; the same method
 * that SaveAndCloseAction calls.
 */
internal class SaveAndReplaceAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveAndClose()
}
