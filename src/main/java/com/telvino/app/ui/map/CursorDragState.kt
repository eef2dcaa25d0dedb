package com.telvino.app.ui.map

/** Tracks whether the user is dragging the cursor marker. */
internal class CursorDragState(override var isDragging: Boolean = false) : MapDragStateHandle
