/*
 * Adapts dismissNameDialog on the view model into a plain no-argument function.
 */
package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

internal class DismissNameDialogAction(private val viewModel: GpxImportViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissNameDialog()
}
