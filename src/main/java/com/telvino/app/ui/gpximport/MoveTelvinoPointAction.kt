package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Forwards pointId and index unchanged to moveTelvinoPoint, without any validation.
 */
internal class MoveTelvinoPointAction(private val viewModel: GpxImportViewModel) : (String, Int) -> Unit {
    override fun invoke(pointId: String, index: Int) = viewModel.moveTelvinoPoint(pointId, index)
}
