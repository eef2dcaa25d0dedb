package com.telvino.app.data.photo

/**
 * Single source of truth for rectangle crop expressed as coordinates between 0 and 1
 * relative to the image's final display dimensions.
 *
 * This class is pure Kotlin: no Android, Compose, File, or Bitmap access.
 *
 * Invariants guaranteed by [sanitized]: `0 <= left < right <= 1`,
 * `0 <= top < bottom <= 1`.
 */
data class NormalizedCropRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /** True if this rectangle covers the whole image dimensions exactly. */
    fun isFullFrame(): Boolean = coversWholeImage()

    /** True if this rectangle covers the whole image dimensions within a tolerance. */
    fun coversWholeImage(tolerance: Float = 0f): Boolean {
        // A tolerance widens the test. For example, 0.01 accepts left 0.005 and right 0.995 as
        // full frame.
        return left <= tolerance &&
            top <= tolerance &&
            right >= 1f - tolerance &&
            bottom >= 1f - tolerance
    }

    /**
     * Returns a sanitized copy: coordinates clamped to [0, 1] and enforced to
     * [0, 1) with an effective minimum width/height of [MIN_SIDE]. If the source
     * rectangle is inverted, its corners are swapped before correction.
     */
    fun sanitized(): NormalizedCropRect {
        fun clamp01(v: Float): Float = v.coerceIn(0f, 1f)

        val rawLeft = clamp01(left)
        val rawTop = clamp01(top)
        val rawRight = clamp01(right)
        val rawBottom = clamp01(bottom)

        // Swapping after clamping keeps an inverted rectangle usable. For example, left 0.8 and
        // right 0.2 become 0.2..0.8.
        val (l0, r0) = if (rawLeft <= rawRight) rawLeft to rawRight else rawRight to rawLeft
        val (t0, b0) = if (rawTop <= rawBottom) rawTop to rawBottom else rawBottom to rawTop

        // Capping the start at 1 - MIN_SIDE leaves room for the minimum side. For example, left
        // 1.0 becomes 0.99 and right becomes 1.0.
        val l = l0.coerceAtMost(1f - MIN_SIDE)
        val t = t0.coerceAtMost(1f - MIN_SIDE)
        // Because l is at most 0.99, widening rarely passes 1. The final cap absorbs float
        // rounding.
        val r = r0.coerceAtLeast(l + MIN_SIDE).coerceAtMost(1f)
        val b = b0.coerceAtLeast(t + MIN_SIDE).coerceAtMost(1f)

        return NormalizedCropRect(l, t, r, b)
    }

    /**
     * Rotates this crop `quarterTurns` clockwise in normalized coordinates.
     * `quarterTurns` is reduced modulo 4.
     */
    fun rotatedByQuarterTurns(quarterTurns: Int): NormalizedCropRect {
        var result = this
        // Negative turns reduce to clockwise ones, so -1 runs three rotations. Zero returns this
        // unchanged. For example, one turn moves the left half (0, 0, 0.5, 1) to the top half (0,
        // 0, 1, 0.5).
        repeat(PhotoAdjustments.normalizeQuarterTurns(quarterTurns)) {
            result = result.rotatedOnce()
        }
        return result
    }

    /** Pure function for a 90° clockwise rotation in normalized coordinates. */
    private fun rotatedOnce(): NormalizedCropRect = NormalizedCropRect(
        left = 1f - bottom,
        top = left,
        right = 1f - top,
        bottom = right
    )

    companion object {
        /** The entire image, `0,0,1,1`. */
        val FULL = NormalizedCropRect(0f, 0f, 1f, 1f)

        /** Minimum side width/height after sanitization. */
        const val MIN_SIDE = 0.01f
    }
}
