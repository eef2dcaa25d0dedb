/*
 * Adapts dismissDeleteConfirmation on the view model into a plain no-argument function value.
 */
package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

internal class DismissDeleteConfirmationAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissDeleteConfirmation()
}
