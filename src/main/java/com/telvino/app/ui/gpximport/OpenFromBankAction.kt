package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Passes the bank id unchanged to openFromBank on the view model.
 */
internal class OpenFromBankAction(private val viewModel: GpxImportViewModel) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.openFromBank(id)
}
