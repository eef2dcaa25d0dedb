package com.telvino.app.data.photo

/**
 * Non-destructive adjustment for a displayed photo.
 *
 * [rotationQuarterTurns] aggregates every clockwise 90° rotation applied by
 * the user.
 * [cropRect] is a rectangle expressed in normalized coordinates relative to
 * the image's final displayed dimensions: `(0, 0, 1, 1)` represents the
 * entire image.
 *
 * This model is pure Kotlin (no Android/Compose/File).
 */
data class PhotoAdjustments(
    val rotationQuarterTurns: Int = 0,
    val cropRect: NormalizedCropRect? = null
) {
    /** Rotation normalized into `0..3` whatever the accumulated value. */
    val normalizedRotationQuarterTurns: Int
        get() = normalizeQuarterTurns(rotationQuarterTurns)

    /** True if no transform is applied. */
    val isIdentity: Boolean
        get() = normalizedRotationQuarterTurns == 0 && cropRect == null

    /** Returns a copy rotated one quarter turn clockwise. */
    fun rotatedRight(): PhotoAdjustments = rotatedBy(1)

    /** Returns a copy rotated one quarter turn counter-clockwise. */
    fun rotatedLeft(): PhotoAdjustments = rotatedBy(-1)

    private fun rotatedBy(clockwiseTurns: Int): PhotoAdjustments {
        // The crop is relative to the displayed image, so it must turn with it. A null crop stays
        // null.
        val rotatedCrop = cropRect?.rotatedByQuarterTurns(clockwiseTurns)
        return PhotoAdjustments(
            rotationQuarterTurns = normalizeQuarterTurns(rotationQuarterTurns + clockwiseTurns),
            cropRect = rotatedCrop
        )
    }

    /**
     * Kotlin's % keeps the sign of negative counts, so 4 is added before the second modulo. For
     * example, -1 gives ((-1 % 4) + 4) % 4 = 3.
     */
    companion object {
        /** Identity: no rotation, no crop. */
        val NONE = PhotoAdjustments()

        /** Normalizes a number of quarter turns into `0..3`. */
        fun normalizeQuarterTurns(quarterTurns: Int): Int =
            ((quarterTurns % 4) + 4) % 4
    }
}
