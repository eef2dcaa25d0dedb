package com.telvino.app.ui.map

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.osmdroid.views.MapView

class MapListenerDisposable(
    private val mapView: MapView,
    private val listener: HikeMapListener,
    private val debounceJob: Ref.ObjectRef<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregister first, so no new debounce job can start after the pending one is cancelled.
        mapView.removeMapListener(listener)
        debounceJob.element?.cancel()
    }
}
