package com.telvino.app.ui.journal

import com.telvino.app.journal.JournalViewModel
import com.telvino.app.ui.map.MapLayer

/** [Function1] bound to [JournalViewModel.setSelectedLayer]; equal for the same view model. */
internal data class SetSelectedLayerAction(
    private val viewModel: JournalViewModel
) : Function1<MapLayer, Unit> {
    /**
     * The layer passes through unchanged; picking the current layer again still calls
     * setSelectedLayer.
     */
    override fun invoke(layer: MapLayer) {
        viewModel.setSelectedLayer(layer)
    }
}
