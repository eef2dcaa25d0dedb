package com.telvino.app.data.photo

object PhotoStoragePolicy {
    const val REDUCED_LONG_SIDE_PX: Int = 2048
    const val REDUCED_JPEG_QUALITY: Int = 85

    fun resolve(
        decision: PhotoStorageMode?,
        hasExistingPhotos: Boolean,
    ): PhotoStorageMode =
        when {
            decision != null -> decision
            // Without a stored decision, existing photos resolve to FULL. Only a library with no
            // photos defaults to REDUCED, and only that result gets persisted.
            hasExistingPhotos -> PhotoStorageMode.FULL
            else -> PhotoStorageMode.REDUCED
        }

    /** True when no decision exists yet and REDUCED was resolved, so it should be stored as the decision. */
    fun shouldPersistAsDecision(
        decision: PhotoStorageMode?,
        resolved: PhotoStorageMode,
    ): Boolean = decision == null && resolved == PhotoStorageMode.REDUCED
}
