package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Replace dialog: forwards to discardAndClose, which then opens the waiting track; the same
 * method that DiscardAndCloseAction calls.
 */
internal class DiscardAndReplaceAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.discardAndClose()
}
