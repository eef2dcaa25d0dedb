package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Arguments keep the bank-then-gpxName order that requestRenameFromList expects.
 */
internal class RequestRenameFromListAction(private val viewModel: GpxImportViewModel) : (String, String) -> Unit {
    override fun invoke(bank: String, gpxName: String) = viewModel.requestRenameFromList(bank, gpxName)
}
