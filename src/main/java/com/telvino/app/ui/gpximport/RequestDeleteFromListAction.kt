package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Arguments keep the id-then-name order that requestDeleteFromList expects.
 */
internal class RequestDeleteFromListAction(private val viewModel: GpxImportViewModel) : (String, String) -> Unit {
    override fun invoke(id: String, name: String) = viewModel.requestDeleteFromList(id, name)
}
