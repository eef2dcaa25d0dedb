package com.telvino.app.ui.journal

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

import com.telvino.app.data.photo.NormalizedCropRect
import com.telvino.app.data.photo.PhotoAdjustments

// ─── Pointer gesture ───

/**
 * Crop-handle drag gesture. A handle counts as grabbed only when the touch down lands within
 * [touchRadiusPx] of it; a touch anywhere else drags nothing and is left unconsumed. While a
 * handle is held, each drag delta is applied with [dragCropHandle] in [bounds] coordinates and the
 * result is written back to [adjustments] as a normalized crop.
 */
internal class PhotoAdjustGestureHandler(
  private val bounds: CropFrame,
  private val touchRadiusPx: Float,
  private val adjustments: MutableState<PhotoAdjustments>,
  private val minSidePx: Float,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    awaitEachGesture {
      // Already-consumed down events still count as the start of a gesture here.
      val down = awaitFirstDown(requireUnconsumed = false)
      val current = adjustments.value.cropRect ?: NormalizedCropRect.FULL
      val frame = toFrame(current, bounds)
      // The handle is picked once per gesture and stays fixed for the whole drag.
      val handle = cropHandleAt(down.position.x, down.position.y, frame, touchRadiusPx)
      // A miss means this touch isn't ours — don't consume it.
      if (handle == null) return@awaitEachGesture
      down.consume()
      drag(down.id) { change ->
        val delta = change.positionChange()
        // positionChange is the movement since the previous event, so each step builds on the
        // latest stored crop, not the frame from the down; otherwise earlier steps of the drag
        // would be lost.
        val start = toFrame(adjustments.value.cropRect ?: NormalizedCropRect.FULL, bounds)
        adjustments.value = adjustments.value.copy(
          cropRect = asStoredCrop(toNormalized(dragCropHandle(start, bounds, handle, delta.x, delta.y, minSidePx), bounds)),
        )
        // Consumed so outer scroll or tap handlers don't also act on this drag.
        change.consume()
      }
    }
  }
}
