/*
 * Snaps a dragged map position to the nearest track point index and reports it through the
 * callback, flagging the map as dragging between start and end.
 */
package com.telvino.app.ui.map

import com.telvino.app.data.gpx.TrackGeometry
import com.telvino.app.data.model.TrackPoint

class PhotoPlacementDragController(
    private val points: List<TrackPoint>,
    private val mapDragState: MapDragStateHandle,
    private val onDragged: (index: Int) -> Unit,
) {
    private var lastEmittedIndex: Int? = null

    fun onDragStart() {
        mapDragState.isDragging = true
    }

    fun onDrag(latitude: Double, longitude: Double): Int {
        val nearestIndex = TrackGeometry.nearestPointIndex(points, latitude, longitude)
        // Reports only a changed index, so moving near the same point doesn't repeat the callback.
        if (nearestIndex != lastEmittedIndex) {
            lastEmittedIndex = nearestIndex
            onDragged(nearestIndex)
        }
        return nearestIndex
    }

    fun onDragEnd(latitude: Double, longitude: Double): Int {
        mapDragState.isDragging = false
        val nearestIndex = TrackGeometry.nearestPointIndex(points, latitude, longitude)
        // The drop always reports, even when unchanged.
        lastEmittedIndex = nearestIndex
        onDragged(nearestIndex)
        return nearestIndex
    }
}
