package com.telvino.app.ui.journal

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pinch zooms the photo between 1x and 5x. While zoomed in, a single-finger drag pans the
 * photo; at rest a single-finger drag is left alone.
 */
internal suspend fun PointerInputScope.zoomableAsyncPhotoGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    awaitEachGesture {
        // One gesture lasts until every pointer is lifted.
        do {
            val event = awaitPointerEvent()
            // A one-finger drag at 1x is neither handled nor consumed, so other handlers still get
            // it.
            if (event.changes.size > 1 || scale.floatValue > 1f) {
                // For example, scale 4 times a 1.5 zoom gives 6, held at 5.
                val newScale = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
                scale.floatValue = newScale
                // Back at 1x the pan resets and the photo recenters.
                offset.value = if (newScale <= 1f) {
                    Offset.Zero
                } else {
                    // Keep the zoomed photo within its bounds
                    clampToBounds(offset.value + event.calculatePan(), newScale, size.width, size.height)
                }
                // Consumed so other handlers do not act on the same pinch or pan.
                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}
