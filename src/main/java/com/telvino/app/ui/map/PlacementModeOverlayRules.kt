package com.telvino.app.ui.map

/** Which map interactions stay active while a placement mode is open. */
data class PlacementModeOverlayRules(
    val trackTapOverlayEnabled: Boolean,
    val photoMarkersInteractive: Boolean,
    val telvinoMarkersDraggable: Boolean,
    val cursorDraggable: Boolean,
    val cursorBubbleReopens: Boolean,
)
