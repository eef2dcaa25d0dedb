package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Forwards to dismissCloseConfirmation, the same method DismissCloseConfirmationAction calls.
 */
internal class DismissCloseConfirmationAction2(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissCloseConfirmation()
}
