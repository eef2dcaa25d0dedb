package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Arguments keep the id-then-name order that requestRenameFromList expects.
 */
internal class RequestRenameFromListAction(private val viewModel: GpxImportViewModel) : (String, String) -> Unit {
    override fun invoke(id: String, name: String) = viewModel.requestRenameFromList(id, name)
}
