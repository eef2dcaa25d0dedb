package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Passes the bank string unchanged to openFromBank on the view model.
 */
internal class OpenFromBankAction(private val viewModel: GpxImportViewModel) : (String) -> Unit {
    override fun invoke(bank: String) = viewModel.openFromBank(bank)
}
