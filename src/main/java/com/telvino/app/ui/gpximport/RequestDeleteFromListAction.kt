package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Arguments keep the bank-then-gpxName order that requestDeleteFromList expects.
 */
internal class RequestDeleteFromListAction(private val viewModel: GpxImportViewModel) : (String, String) -> Unit {
    override fun invoke(bank: String, gpxName: String) = viewModel.requestDeleteFromList(bank, gpxName)
}
