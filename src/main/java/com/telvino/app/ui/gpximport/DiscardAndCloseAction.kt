package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Forwards to discardAndClose, the same method that DiscardAndReplaceAction calls.
 */
internal class DiscardAndCloseAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.discardAndClose()
}
