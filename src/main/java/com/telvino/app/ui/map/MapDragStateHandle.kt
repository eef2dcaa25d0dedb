package com.telvino.app.ui.map

/** Lets the map stop panning while a marker is dragged. */
interface MapDragStateHandle {
    var isDragging: Boolean
}
