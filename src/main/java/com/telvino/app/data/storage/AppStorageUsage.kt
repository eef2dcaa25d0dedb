/*
 * Holds the app's disk usage in bytes, split into database, GPX, photos and the rest. The photo
 * and overall totals are computed when read rather than stored.
 */
package com.telvino.app.data.storage

import com.telvino.app.data.photo.PhotoRecompression

/** Espace disque occupé par l'app, par poste, en octets. */
data class AppStorageUsage(
    val databaseBytes: Long,
    val gpx: Gpx,
    val photos: Photos,
    /** Cache, réglages et fichiers temporaires. */
    val otherBytes: Long,
    /** Ce que réduire les photos FULL libérerait ; null s'il n'y a rien à gagner. */
    val recompression: PhotoRecompression.Estimate?,
) {
    data class Gpx(val journalCount: Int, val planificationCount: Int, val bytes: Long)

    /** Les photos présentes par mode, et le nombre de photos dont le fichier manque. */
    data class Photos(
        val fullCount: Int,
        val fullBytes: Long,
        val reducedCount: Int,
        val reducedBytes: Long,
        val missingCount: Int,
    ) {
        val bytes: Long get() = fullBytes + reducedBytes
    }

    /**
     * Adds the four buckets. Photos whose file is missing add nothing, since they are only
     * counted.
     */
    val totalBytes: Long get() = databaseBytes + gpx.bytes + photos.bytes + otherBytes
}
