/*
 * Adapts setSelectedLayer into a MapLayer-taking function; the block body discards whatever the
 * call returns.
 */
package com.telvino.app.ui.gpximport

import com.telvino.app.gpximport.GpxImportViewModel
import com.telvino.app.ui.map.MapLayer

internal class SetSelectedLayerAction(private val viewModel: GpxImportViewModel) : (MapLayer) -> Unit {
    override fun invoke(layer: MapLayer) { viewModel.setSelectedLayer(layer) }
}
