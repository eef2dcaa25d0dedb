package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Forwards to dismissCloseConfirmation, the same method DismissReplaceConfirmationAction calls.
 */
internal class DismissCloseConfirmationAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissCloseConfirmation()
}
