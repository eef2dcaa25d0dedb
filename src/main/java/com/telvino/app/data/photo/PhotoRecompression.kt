package com.telvino.app.data.photo

import com.telvino.app.data.db.LoggedTrackPhotoEntity

/**
 * Bulk recompression for photos already in **FULL** storage mode.
 *
 * Decides which FULL photos can be recompressed, estimates the storage that recompressing them to
 * **REDUCED** would free, and whether to offer that after a storage mode change.
 */
object PhotoRecompression {

    /** Minimum REDUCED samples before using a measured average for the estimate. */
    const val MIN_REDUCED_SAMPLES = 3

    /**
     * Assumed stored bytes per [PhotoStorageMode.REDUCED] photo.
     * Used when too few REDUCED samples were measured.
     */
    const val ASSUMED_REDUCED_PHOTO_BYTES = 700_000L

    /** Whether a FULL photo has a hash and an original that can still be located. */
    fun isRecompressible(photo: LoggedTrackPhotoEntity): Boolean {
        if (photo.storageMode != PhotoStorageMode.FULL) return false
        if (photo.contentHash.isBlank()) return false
        // A stored resolved URI is enough; otherwise a lookup by name and date taken must exist.
        return !photo.lastResolvedUri.isNullOrBlank() ||
            PhotoOriginalResolver.lookupsFor(
                photo.sourceDisplayName,
                photo.sourceDateTakenMillis
            ).isNotEmpty()
    }

    data class Estimate(
        val photoCount: Int,
        val freedBytes: Long
    )

    /**
     * Estimates how many FULL photos would downgrade and approximate storage freed.
     *
     * @param candidateFileBytes on-disk sizes of candidate FULL originals.
     * @param reducedSampleCount number of local REDUCED files used for the average (0 = none).
     * @param reducedSampleBytes total bytes of those sampled REDUCED files.
     */
    fun estimate(
        candidateFileBytes: List<Long>,
        reducedSampleCount: Int = 0,
        reducedSampleBytes: Long = 0L
    ): Estimate? {
        if (candidateFileBytes.isEmpty()) return null
        val targetPerPhoto = if (
            reducedSampleCount >= MIN_REDUCED_SAMPLES &&
            reducedSampleBytes > 0L
        ) {
            // Integer division truncates: 3 samples totalling 2_000_000 bytes give 666_666 per
            // photo.
            reducedSampleBytes / reducedSampleCount
        } else {
            ASSUMED_REDUCED_PHOTO_BYTES
        }
        var freed = 0L
        for (fullBytes in candidateFileBytes) {
            // Photos already at or below the target add nothing, so they cannot cancel others'
            // savings: 2_000_000 and 500_000 against 700_000 free 1_300_000.
            freed += (fullBytes - targetPerPhoto).coerceAtLeast(0L)
        }
        /**
         * When every candidate is at or below the target, no estimate is returned, so no prompt is
         * offered.
         */
        if (freed <= 0L) return null
        /**
         * The count includes candidates that contributed zero bytes.
         */
        return Estimate(
            photoCount = candidateFileBytes.size,
            freedBytes = freed
        )
    }

    /**
     * Whether the recompression prompt should appear after changing storage mode.
     *
     * Triggers only on a transition into [PhotoStorageMode.REDUCED] where at least one FULL
     * photo exists and an estimate is available. Does not run compression — this only decides
     * whether to ask.
     */
    fun shouldOfferRecompressionAfterModeChange(
        previousMode: PhotoStorageMode,
        newMode: PhotoStorageMode,
        fullPhotoCount: Int,
        estimate: Estimate?
    ): Boolean {
        // Re-selecting REDUCED or leaving it never prompts.
        if (
            newMode != PhotoStorageMode.REDUCED ||
            previousMode == newMode
        ) {
            return false
        }
        if (fullPhotoCount <= 0) return false
        return estimate != null
    }
}
