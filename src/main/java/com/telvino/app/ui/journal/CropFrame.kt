/*
 * Converts a crop between a normalised rectangle and pixel coordinates inside the displayed image
 * bounds. It also finds the handle nearest a touch and moves the edges that handle holds during a
 * drag. toFrame and toNormalized invert each other for the same bounds. dragCropHandle keeps every
 * edge inside the bounds and every side at least minSidePx long.
 */
package com.telvino.app.ui.journal

import com.telvino.app.data.photo.NormalizedCropRect
import kotlin.math.hypot

/** Rectangle en pixels : l'image affichée, ou le recadrage dans celle-ci. */
internal data class CropFrame(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}

/** Poignées du cadre, par leur place relative sur le cadre (0, ½ ou 1 en x et en y). */
internal enum class CropHandle(val fx: Float, val fy: Float) {
    TOP_LEFT(0f, 0f), TOP(0.5f, 0f), TOP_RIGHT(1f, 0f), RIGHT(1f, 0.5f),
    BOTTOM_RIGHT(1f, 1f), BOTTOM(0.5f, 1f), BOTTOM_LEFT(0f, 1f), LEFT(0f, 0.5f),
}

/**
 * Scales each fraction by the bounds size and offsets it by the bounds origin. For example, with
 * bounds 0,0,400,300 a crop left of 0.25 becomes a frame left of 100.
 */
internal fun toFrame(crop: NormalizedCropRect, bounds: CropFrame): CropFrame = CropFrame(
    bounds.left + crop.left * bounds.width,
    bounds.top + crop.top * bounds.height,
    bounds.left + crop.right * bounds.width,
    bounds.top + crop.bottom * bounds.height,
)

internal fun toNormalized(frame: CropFrame, bounds: CropFrame): NormalizedCropRect = NormalizedCropRect(
    (frame.left - bounds.left) / bounds.width,
    (frame.top - bounds.top) / bounds.height,
    (frame.right - bounds.left) / bounds.width,
    (frame.bottom - bounds.top) / bounds.height,
)

/** La poignée la plus proche de ([x], [y]) à moins de [touchRadiusPx], sinon null. */
internal fun cropHandleAt(x: Float, y: Float, frame: CropFrame, touchRadiusPx: Float): CropHandle? =
    CropHandle.entries
        .map { it to hypot(x - (frame.left + it.fx * frame.width), y - (frame.top + it.fy * frame.height)) }
        .filter { it.second <= touchRadiusPx }
        .minByOrNull { it.second }?.first

/** Déplace les bords que tient [handle], dans [bounds], sans qu'un côté passe sous [minSidePx]. */
internal fun dragCropHandle(start: CropFrame, bounds: CropFrame, handle: CropHandle, dx: Float, dy: Float, minSidePx: Float): CropFrame {
    // Corner handles move two edges and side handles move one, because the 0.5 position matches
    // neither test. Each moved edge is clamped first to the bounds and then to minSidePx from the
    // opposite edge, so the minimum side wins. Example: with left 100, right 300, minSidePx 80 and
    // dx 150, left goes to 250 and is then capped at 220.
    var (left, top, right, bottom) = start
    if (handle.fx == 0f) left = (left + dx).coerceAtLeast(bounds.left).coerceAtMost(right - minSidePx)
    if (handle.fx == 1f) right = (right + dx).coerceAtMost(bounds.right).coerceAtLeast(left + minSidePx)
    if (handle.fy == 0f) top = (top + dy).coerceAtLeast(bounds.top).coerceAtMost(bottom - minSidePx)
    if (handle.fy == 1f) bottom = (bottom + dy).coerceAtMost(bounds.bottom).coerceAtLeast(top + minSidePx)
    return CropFrame(left, top, right, bottom)
}

/** Le recadrage tel qu'il se range : assaini, ou null quand il garde toute l'image. */
internal fun asStoredCrop(crop: NormalizedCropRect): NormalizedCropRect? =
    crop.sanitized().takeUnless { it.coversWholeImage(FULL_FRAME_TOLERANCE) }

/**
 * Tolerance passed to coversWholeImage when deciding whether a crop keeps the whole image and is
 * therefore stored as null.
 */
private const val FULL_FRAME_TOLERANCE = 0.005f
