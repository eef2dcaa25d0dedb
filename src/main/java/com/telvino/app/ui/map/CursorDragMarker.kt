package com.telvino.app.ui.map

import android.graphics.Point
import android.view.MotionEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Marker subclass used for the cursor marker only. Extends [Marker.hitTest]'s
 * default check so the cursor icon is grabbable even when the user's tap lands
 * outside the marker's own bounds.
 */
internal class CursorDragMarker(private val owner: MapView) : Marker(owner) {
  override fun hitTest(event: MotionEvent, mapView: MapView): Boolean {
    if (super.hitTest(event, mapView)) return true
    val pos = owner.projection.toPixels(position, Point())
    // 28dp radius gives a 56dp-wide grab circle around the marker's anchor point; at density 3
    // that is an 84px radius.
    val radius = owner.resources.displayMetrics.density * 28f // ~ 56dp tap target
    val dx = event.x - pos.x
    val dy = event.y - pos.y
    // Comparing squared distances avoids a square root.
    return dx * dx + dy * dy <= radius * radius
  }
}
