package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel

/**
 * Takes the same arguments as MoveTelvinoPointAction but calls previewTelvinoDrag.
 */
internal class PreviewTelvinoDragAction(private val viewModel: GpxImportViewModel) : (String, Int) -> Unit {
    override fun invoke(pointId: String, index: Int) = viewModel.previewTelvinoDrag(pointId, index)
}
