/*
 * Rotates, then crops, a loaded bitmap by a PhotoAdjustments value, as a Coil transformation. The
 * builder extension attaches it only when the adjustments are not neutral. The crop is stored as
 * fractions and is scaled against the rotated bitmap's size, so it can only be applied after the
 * rotation.
 */
package com.telvino.app.data.photo

import android.graphics.Bitmap
import android.graphics.Matrix
import coil.request.ImageRequest
import coil.size.Size
import coil.transform.Transformation
import kotlin.math.roundToInt

/** Applique à l'image chargée la rotation puis le recadrage de [adjustments] ; rien s'ils sont neutres. */
fun ImageRequest.Builder.adjustedBy(adjustments: PhotoAdjustments): ImageRequest.Builder =
    if (adjustments.isIdentity) this else transformations(PhotoAdjustmentsTransformation(adjustments))

private class PhotoAdjustmentsTransformation(private val adjustments: PhotoAdjustments) : Transformation {
    // The key holds the adjustments' string form, so Coil caches a separate transformed result for
    // each distinct adjustments value.
    override val cacheKey: String = "photoAdjustments:$adjustments"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val turns = adjustments.normalizedRotationQuarterTurns
        // Each normalized quarter turn adds 90 degrees, with filtering on. A zero count keeps the
        // input bitmap itself rather than a copy.
        val rotated = if (turns == 0) input else Bitmap.createBitmap(input, 0, 0, input.width, input.height, Matrix().apply { postRotate(90f * turns) }, true)
        // The crop is relative to the rotated image.
        val crop = adjustments.cropRect?.sanitized() ?: return rotated
        val left = (crop.left * rotated.width).roundToInt()
        val top = (crop.top * rotated.height).roundToInt()
        // The width is at least 1 pixel and at most what lies right of left. For example, left 0.9
        // and width 0.2 on a 1000-pixel image give left 900 and a width cut from 200 to 100.
        val width = (crop.width * rotated.width).roundToInt().coerceIn(1, rotated.width - left)
        val height = (crop.height * rotated.height).roundToInt().coerceIn(1, rotated.height - top)
        return Bitmap.createBitmap(rotated, left, top, width, height)
    }
}
