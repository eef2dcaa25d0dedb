/*
 * Ends a DisposableEffect's tie between a lifecycle owner, its observer and an osmdroid MapView.
 */
package com.telvino.app.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Observer removal comes first, so no lifecycle event reaches the detached map.
        mapView.onDetach()
    }
}
