/*
 * Measures storage in two passes. Database rows give the GPX paths and the photo files. Then the
 * files and cache directories are walked for a total. GPX and photo bytes are subtracted from that
 * total to give the other bytes. Recompressible FULL photos feed the savings estimate together
 * with the current reduced count and size.
 */
package com.telvino.app.data.storage

import android.content.Context
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.db.TelvinoDatabase
import com.telvino.app.data.photo.PhotoRecompression
import com.telvino.app.data.photo.PhotoStorageMode
import java.io.File

/** Mesure l'espace occupé par l'app ; les fichiers GPX sont ceux que nomment les lignes de la base. */
object AppStorageUsageCalculator {

    suspend fun compute(context: Context, photos: List<LoggedTrackPhotoEntity>): AppStorageUsage {
        val repository = LoggedTrackRepository(context)
        val database = TelvinoDatabase.get(context)
        val journalGpx = repository.allDaysByTrackId().values.flatten().map { it.rawGpxFilePath }
        val planificationGpx = database.bankedTrackDao().list().map { it.gpxFilePath } +
            listOfNotNull(database.savedTrackDao().get()?.gpxFilePath)
        // Paths are de-duplicated, so a file named by both journal and planification rows counts
        // once. Paths resolve under filesDir, and a missing file adds 0.
        val gpxBytes = (journalGpx + planificationGpx).distinct().sumOf { File(context.filesDir, it).length() }

        // Photos whose file is absent drop out here and are counted only as missing.
        val present = photos.map { it to repository.photoFile(it) }.filter { it.second.exists() }
        val (full, reduced) = present.partition { it.first.storageMode == PhotoStorageMode.FULL }
        val usagePhotos = AppStorageUsage.Photos(
            fullCount = full.size,
            fullBytes = full.sumOf { it.second.length() },
            reducedCount = reduced.size,
            reducedBytes = reduced.sumOf { it.second.length() },
            missingCount = photos.size - present.size,
        )
        val candidates = full.filter { PhotoRecompression.isRecompressible(it.first) }.map { it.second.length() }

        val databaseBytes = TelvinoDatabase.files(context).sumOf { it.length() }
        val appBytes = treeBytes(context.filesDir) + treeBytes(context.cacheDir)
        // The journal count is the number of listed tracks, and the planification count is the
        // number of paths before de-duplication. The other bytes are clamped at zero so the
        // subtraction can never go negative.
        return AppStorageUsage(
            databaseBytes = databaseBytes,
            gpx = AppStorageUsage.Gpx(repository.list().size, planificationGpx.size, gpxBytes),
            photos = usagePhotos,
            otherBytes = (appBytes - gpxBytes - usagePhotos.bytes).coerceAtLeast(0),
            recompression = PhotoRecompression.estimate(candidates, usagePhotos.reducedCount, usagePhotos.reducedBytes),
        )
    }

    private fun treeBytes(dir: File): Long = dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
}
