package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Replace dialog: forwards to dismissCloseConfirmation, the same method
 * DismissCloseConfirmationAction calls.
 */
internal class DismissReplaceConfirmationAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissCloseConfirmation()
}
