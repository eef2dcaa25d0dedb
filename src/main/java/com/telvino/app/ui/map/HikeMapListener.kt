package com.telvino.app.ui.map

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent

// Bumps the gesture tick once the map has been still for 200 ms after a scroll or zoom.
class HikeMapListener(
    private val coroutineScope: CoroutineScope,
    private val mapGestureTick: MutableIntState,
) : MapListener {
    /** The pending bump, cancelled by the next event or when the listener is removed. */
    internal var debounceJob: Job? = null

    override fun onScroll(event: ScrollEvent?): Boolean = bumpWhenStill()

    /**
     * Shares the job with onScroll, so mixed scroll and zoom bursts still give one bump.
     */
    override fun onZoom(event: ZoomEvent?): Boolean = bumpWhenStill()

    private fun bumpWhenStill(): Boolean {
        // Cancelling the pending job restarts the 200 ms wait, so a burst of events bumps the tick
        // only once, after the last one.
        debounceJob?.cancel()
        debounceJob =
            coroutineScope.launch {
                delay(200L)
                mapGestureTick.intValue++
            }
        return false
    }
}
