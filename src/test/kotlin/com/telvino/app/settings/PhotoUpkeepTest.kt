/*
 * Tests the photo upkeep tools of the settings screens: recovering missing photo files from their
 * originals, recompressing full-size photos and summing storage usage. Photos are added through
 * the base class with a stored file or none, a content hash and, for some, an original file. Each
 * test sets up one photo per outcome that its report counts, then waits for both the report and
 * the refreshed counts.
 */
package com.telvino.app.settings

import android.graphics.BitmapFactory
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.db.sha256
import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.data.storage.AppStorageUsage
import com.telvino.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoUpkeepTest : SettingsTestBase() {

    @Test
    fun recoveryCopiesMissingFilesBackFromTheirOriginals() = runBlocking {
        val trackId = importTrack()
        val original = jpeg("IMG_1.jpg", 40, 30, seed = 1)
        val edited = jpeg("IMG_2.jpg", 40, 30, seed = 2)
        // Three missing files: a's original matches its hash, b's original differs from the stored
        // hash, and c has no original.
        addPhoto(trackId, "photos/a.jpg", null, sha256(original.readBytes()), original)
        addPhoto(trackId, "photos/b.jpg", null, "hash of the photo before its edit", edited)
        addPhoto(trackId, "photos/c.jpg", null, "gone")
        SettingsPreferences(context).setPhotoStorageMode(PhotoStorageMode.FULL)
        val model = model<SettingsViewModel>()
        model.refreshCounts()

        model.recoverMissingPhotos()
        // Afterwards only c is still missing.
        waitFor { model.photoRecoveryReport.value != null && model.missingPhotoCount.value == 1 }

        assertEquals(LoggedTrackRepository.PhotoRecoveryReport(recovered = 1, modified = 1, notFound = 1), model.photoRecoveryReport.value)
        assertArrayEquals(original.readBytes(), File(context.filesDir, "photos/a.jpg").readBytes())
        // The changed original is still copied back, and it is counted as modified.
        assertArrayEquals(edited.readBytes(), File(context.filesDir, "photos/b.jpg").readBytes())
        assertNull(model.photoRecoveryError.value)
    }

    @Test
    fun recompressionReducesTheFullPhotosWhoseOriginalIsUnchanged() = runBlocking {
        val trackId = importTrack()
        // A 2400 × 60 original, wider than the size the recompression brings it down to.
        val original = jpeg("IMG_3.jpg", 2400, 60, seed = 3)
        val full = addPhoto(trackId, "photos/full.jpg", original.readBytes(), sha256(original.readBytes()), original)
        // One photo whose original can't be matched, and one already reduced.
        addPhoto(trackId, "photos/kept.jpg", ByteArray(100), "no original")
        addPhoto(trackId, "photos/reduced.jpg", ByteArray(50), "r", reduced = true)
        val model = model<StorageUsageViewModel>().apply { refresh() }
        waitFor { model.usage.value != null }

        model.recompressPhotos()
        // The reduced count goes from one to two once full.jpg is recompressed.
        waitFor { model.recompressionReport.value != null && model.usage.value?.photos?.reducedCount == 2 }

        assertEquals(LoggedTrackRepository.PhotoRecompressionReport(recompressed = 1, kept = 1, alreadyReduced = 1), model.recompressionReport.value)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(context.filesDir, "photos/full.jpg").path, bounds)
        // Worked numbers: the width is brought to 2048, a factor of 2048 / 2400 ≈ 0.853, and 60 ×
        // 0.853 ≈ 51.2 gives 51.
        assertEquals(2048 to 51, bounds.outWidth to bounds.outHeight)
        assertEquals(PhotoStorageMode.REDUCED, repository.getPhoto(full)!!.storageMode)
    }

    @Test
    fun theStorageUsageSumsItsParts() = runBlocking {
        val trackId = importTrack()
        addPhoto(trackId, "photos/full.jpg", ByteArray(1000), "f")
        addPhoto(trackId, "photos/reduced.jpg", ByteArray(500), "r", reduced = true)
        // No file on disk, so this photo is counted only as missing.
        addPhoto(trackId, "photos/missing.jpg", null, "m")
        val model = model<StorageUsageViewModel>().apply { refresh() }
        waitFor { model.usage.value != null }

        val usage = model.usage.value!!
        // One full photo of 1000 bytes, one reduced photo of 500 bytes and one missing photo.
        assertEquals(AppStorageUsage.Photos(1, 1000, 1, 500, 1), usage.photos)
        val gpxBytes = File(context.filesDir, "logged_gpx").listFiles()!!.sumOf { it.length() }
        assertEquals(AppStorageUsage.Gpx(1, 0, gpxBytes), usage.gpx)
        // The total adds the database, the GPX files, the 1500 bytes of photos and the rest.
        assertEquals(usage.databaseBytes + gpxBytes + 1500 + usage.otherBytes, usage.totalBytes)
        assertTrue(usage.databaseBytes > 0)
    }
}
