/*
 * Adapts confirmDelete on the view model into a plain no-argument function.
 */
package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

internal class ConfirmDeleteAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.confirmDelete()
}
