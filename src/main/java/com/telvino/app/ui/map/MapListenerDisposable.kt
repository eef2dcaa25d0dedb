/*
 * Unregisters a HikeMapListener from its MapView on Compose disposal.
 */
package com.telvino.app.ui.map

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class MapListenerDisposable(
    private val mapView: MapView,
    private val listener: HikeMapListener,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.removeMapListener(listener)
        // Drops a tick bump still pending from the last gesture.
        listener.debounceJob?.cancel()
    }
}
