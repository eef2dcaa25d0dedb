package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Forwards to dismissCloseConfirmation; both the close and the replace dialogs use it.
 */
internal class DismissCloseConfirmationAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissCloseConfirmation()
}
