/*
 * Marker whose hit test also accepts taps inside a halo around its on-screen position. The halo
 * check gets the tap, the marker pixels and the radius.
 */
package com.telvino.app.ui.map

import android.graphics.Point
import android.view.MotionEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class PhotoPlacementHitMarker(
    private val owner: MapView,
    private val haloRadiusPx: Float,
) : Marker(owner) {
    override fun hitTest(event: MotionEvent, mapView: MapView): Boolean {
        if (super.hitTest(event, mapView)) return true
        // Projects the geographic position to current screen pixels to compare with the tap's view
        // coordinates.
        val markerPx = owner.projection.toPixels(position, Point())
        return isWithinPlacementHalo(
            tapX = event.x,
            tapY = event.y,
            markerX = markerPx.x,
            markerY = markerPx.y,
            haloRadiusPx = haloRadiusPx,
        )
    }
}
