package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Forwards the track point index unchanged, with no range check done here.
 */
internal class AddTelvinoPointAction(private val viewModel: GpxImportViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.addTelvinoPoint(index)
}
