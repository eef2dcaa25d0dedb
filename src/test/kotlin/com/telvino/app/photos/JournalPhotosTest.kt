/*
 * Drives JournalViewModel through photo editing on an opened logged track under Robolectric,
 * checking the results in LoggedTrackRepository and in the photo_transit folder. Each test first
 * builds a track with openTrack, which imports a generated walk, opens it and can save photos into
 * it. Edits then stay pending in the view model until save calls saveEdits and waits for its
 * callback. Photos added but not yet saved carry negative ids and keep their files in
 * photo_transit, so the tests read that folder to see pending files arrive, go on save or
 * deletion, or get purged. The view model lives in a ViewModelStore that is cleared after each
 * test.
 */
package com.telvino.app.photos

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.telvino.app.TestApp
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.db.PhotoAddReport
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.data.photo.NormalizedCropRect
import com.telvino.app.data.photo.PhotoAdjustments
import com.telvino.app.data.photo.adjustedBy
import com.telvino.app.db.DAY1
import com.telvino.app.db.gpx
import com.telvino.app.db.walk
import com.telvino.app.journal.JournalUiState
import com.telvino.app.journal.JournalViewModel
import com.telvino.app.journal.addPhotos
import com.telvino.app.journal.await
import com.telvino.app.journal.cancelPhotoPlacement
import com.telvino.app.journal.confirmPhotoPlacement
import com.telvino.app.journal.discardEdits
import com.telvino.app.journal.displayedPhotos
import com.telvino.app.journal.movePhotoPlacement
import com.telvino.app.journal.requestDeletePhoto
import com.telvino.app.journal.saveEdits
import com.telvino.app.journal.setPhotoAdjustments
import com.telvino.app.journal.setPhotoCaption
import com.telvino.app.journal.setPhotoShownOnMap
import com.telvino.app.journal.startPhotoPlacement
import com.telvino.app.ui.journal.CropFrame
import com.telvino.app.ui.journal.CropHandle
import com.telvino.app.ui.journal.asStoredCrop
import com.telvino.app.ui.journal.dragCropHandle
import com.telvino.app.ui.journal.toFrame
import com.telvino.app.ui.journal.toNormalized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JournalPhotosTest {
    @get:Rule val app = TestApp()

    private val store = ViewModelStore()
    /**
     * Built lazily against the test's Application, so each test gets a fresh instance held by
     * store until clear() empties it.
     */
    private val vm by lazy {
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app.context as Application))[JournalViewModel::class.java]
    }
    private val repository by lazy { LoggedTrackRepository(app.context) }
    /**
     * A getter rather than a stored value, so each read rebuilds the path from the context's
     * filesDir.
     */
    private val transit get() = File(app.context.filesDir, "photo_transit")

    @After fun clear() = store.clear()

    @Test
    fun pickedPhotosArePlacedOnTheTrackByTimeOrGpsThenSavedWithTheNote() {
        val id = openTrack()
        // Taken at 08:10 UTC, the track's 11th minute; the second has only a position, by the 21st point.
        val atTime = jpeg("a.jpg", time = "2024:06:03 08:10:00", offset = "+00:00")
        // atTime is passed twice: the second copy is counted in duplicatesSkipped, so added is 2
        // and only two files reach photo_transit.
        vm.addPhotos(listOf(atTime, jpeg("b.jpg", gps = 45.0 + 20 * 0.00075 to 6.0), atTime))
        await { vm.photoAddReport.value != null }
        assertEquals(PhotoAddReport(added = 2, duplicatesSkipped = 1, failed = 0), vm.photoAddReport.value)
        assertEquals(listOf(10, 20), pendingPhotos().map { it.positionPointIndex })
        assertEquals(2, transit.list()!!.size)

        // Saving moves the pending files into the repository's photo storage, empties
        // photo_transit, stores the note and leaves no exclusive operation running.
        save(note = "Beau temps")
        assertEquals(listOf(10, 20), photos(id).map { it.positionPointIndex })
        assertTrue(photos(id).all { repository.photoFile(it).exists() })
        assertTrue(transit.list()!!.isEmpty())
        assertEquals("Beau temps", runBlocking { repository.get(id) }!!.note)
        assertNull(ExclusiveOperations.current.value)
    }

    @Test
    fun aDeletedPhotoStaysUntilTheSaveWhileAPendingOneGoesAtOnce() {
        val id = openTrack(photos = 2)
        val (kept, deleted) = photos(id)
        // Deleting a saved photo is only staged: the repository still lists both photos until the
        // save.
        vm.requestDeletePhoto(deleted)
        vm.confirmDeletePhoto()
        assertEquals(2, photos(id).size)
        vm.addPhotos(listOf(jpeg("c.jpg")))
        await { vm.photoAddReport.value != null }
        // The pending photo is the one with a negative id; deleting it removes its transit file at
        // once.
        vm.requestDeletePhoto(pendingPhotos().single())
        vm.confirmDeletePhoto()
        assertTrue(transit.list()!!.isEmpty())

        save()
        assertEquals(listOf(kept.id), photos(id).map { it.id })
        assertFalse(repository.photoFile(deleted).exists())
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun aPhotoTurnedAndCroppedByItsHandleIsReadBackSoAndShownSo() {
        val id = openTrack(photos = 1)
        val photo = photos(id).single()
        val bounds = CropFrame(0f, 0f, 100f, 100f)
        // Drags the top-left handle of a full crop inside a 100 × 100 frame; toNormalized then
        // asStoredCrop turn the dragged frame into the stored crop before the right turn is added.
        val dragged = dragCropHandle(toFrame(NormalizedCropRect.FULL, bounds), bounds, CropHandle.TOP_LEFT, 10f, 20f, 10f)
        val adjustments = PhotoAdjustments(cropRect = asStoredCrop(toNormalized(dragged, bounds))).rotatedRight()
        vm.setPhotoAdjustments(photo.id, adjustments)
        save()

        val stored = photos(id).single().adjustments
        // The adjustments come back from the save unchanged.
        assertEquals(adjustments, stored)
        // The 40 × 30 photo turned (30 × 40), less its right fifth and top tenth.
        val request = ImageRequest.Builder(app.context).data(repository.photoFile(photo)).allowHardware(false).adjustedBy(stored).build()
        // Coil resumes on the main thread, so the test thread runs the looper while it loads.
        val result = CoroutineScope(Dispatchers.IO).async { ImageLoader(app.context).execute(request) }
        await { result.isCompleted }
        val image = (result.getCompleted() as SuccessResult).drawable
        // Worked numbers: the turned 30 × 40 image keeps four fifths of its width, 30 × 0.8 = 24,
        // and nine tenths of its height, 40 × 0.9 = 36.
        assertEquals(24 to 36, image.intrinsicWidth to image.intrinsicHeight)
    }

    @Test
    fun captionsAreSavedAndABlankOneClearsIt() {
        val id = openTrack(photos = 2)
        val (first, second) = photos(id)
        // The second photo gets a caption written straight through the repository, so the empty
        // caption set below has an existing value to clear.
        runBlocking { repository.updatePhotoCaptions(mapOf(second.id to "Ancienne")) {} }
        vm.setPhotoCaption(first.id, " Sommet ")
        vm.setPhotoCaption(second.id, "")
        save()
        // The first caption is trimmed and the empty one becomes null.
        assertEquals(listOf("Sommet", null), photos(id).map { it.caption })
    }

    @Test
    fun aPhotoDraggedAlongTheTrackKeepsItsPointAndACancelledDragLeavesItsPlace() {
        val id = openTrack(photos = 2)
        val (placed, hidden) = photos(id)
        vm.startPhotoPlacement(placed.id)
        // Only the last move before the confirm counts: point 3 is passed over, and 5 is kept with
        // the position no longer marked approximate.
        vm.movePhotoPlacement(3)
        vm.movePhotoPlacement(5)
        vm.confirmPhotoPlacement()
        vm.startPhotoPlacement(hidden.id)
        vm.movePhotoPlacement(7)
        // Cancelling drops the move to 7 and leaves no placement target.
        vm.cancelPhotoPlacement()
        vm.setPhotoShownOnMap(hidden.id, false)
        assertNull(vm.photoPlacementTarget.value)

        save()
        val (afterPlaced, afterHidden) = photos(id)
        assertEquals(5 to false, afterPlaced.positionPointIndex to afterPlaced.positionApproximate)
        // The hidden photo keeps its original point and is saved as not shown on the map.
        assertEquals(hidden.positionPointIndex to false, afterHidden.positionPointIndex to afterHidden.shownOnMap)
    }

    @Test
    fun discardedEditsLeaveTheTrekAsItWasAndTheirFilesGo() {
        val id = openTrack(photos = 1)
        val photo = photos(id).single()
        vm.addPhotos(listOf(jpeg("c.jpg")))
        await { vm.photoAddReport.value != null }
        vm.setPhotoCaption(photo.id, "Lac")
        // Waits until the caption edit has marked the photos dirty, so the discard acts on a real
        // pending change.
        await { vm.photosDirty.value }
        vm.discardEdits()
        // The discard clears the dirty flag and deletes the pending photo's transit file.
        await { !vm.photosDirty.value && transit.list()!!.isEmpty() }
        // Whole-entity equality: the caption and every other field of the saved photo are as
        // before.
        assertEquals(listOf(photo), photos(id))
    }

    @Test
    fun aPhotoWhoseFileIsGoneIsReportedMissing() {
        val id = openTrack(photos = 2)
        val (kept, gone) = photos(id)
        repository.photoFile(gone).delete()
        // Closing and reopening the track makes the view model look at the photo files again, now
        // with one of them deleted.
        vm.closeTrack()
        vm.openTrack(runBlocking { repository.get(id) }!!)
        await { vm.missingPhotoIds.value.isNotEmpty() }
        assertEquals(setOf(gone.id), vm.missingPhotoIds.value)
        // The missing photo is still listed in the overlay, in its saved order.
        assertEquals(listOf(kept.id, gone.id), vm.photoOverlay.value.photos.map { it.id })
    }

    @Test
    fun transitFilesLeftBehindArePurgedAtStartExceptThoseBeingSaved() {
        // Two stray files in photo_transit; the second one's path, relative to filesDir, is put in
        // transitPathsBeingCommitted.
        val left = File(transit, "left.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1)) }
        val saving = File(transit, "saving.jpg").apply { writeBytes(ByteArray(1)) }
        JournalViewModel.transitPathsBeingCommitted += "photo_transit/saving.jpg"
        try {
            // refresh starts the purge of leftover transit files, which passes over the paths in
            // that set.
            vm.refresh()
            await { !left.exists() }
            assertTrue(saving.exists())
        } finally {
            // The set is reached through the class, not an instance, so it outlives the view model
            // and is emptied even when an assertion fails.
            JournalViewModel.transitPathsBeingCommitted.clear()
        }
    }

    /** Imports a 30-minute walk from 08:00 UTC, with [photos] saved photos, and opens it. */
    private fun openTrack(photos: Int = 0): String {
        val id = runBlocking {
            // The GPX is written to cacheDir and imported through its file Uri with prepareImport
            // then commitImport, which returns the new track's id.
            val source = Uri.fromFile(File(app.context.cacheDir, "lac.gpx").apply { writeText(gpx("Lac", walk(30, DAY1))) })
            repository.commitImport(repository.prepareImport(app.context.contentResolver, listOf(source), SpeedCalibration.DEFAULT))
        }
        vm.openTrack(runBlocking { repository.get(id) }!!)
        // Opening is asynchronous; edits are made only once the Detail state is shown.
        await { vm.uiState.value is JournalUiState.Detail }
        if (photos > 0) {
            // Photo n is stamped 08:0n, so it is placed by time near the start of the track; the
            // single-digit minute keeps the format valid for up to nine photos.
            vm.addPhotos((1..photos).map { jpeg("p$it.jpg", time = "2024:06:03 08:0$it:00", offset = "+00:00") })
            await { pendingPhotos().size == photos }
            save()
            // Clears the add report so a test that awaits a new report doesn't see this one.
            vm.dismissPhotoAddReport()
        }
        return id
    }

    private fun save(note: String = "") {
        var done = false
        // The first argument is left empty; the callback sets done once the save has finished.
        vm.saveEdits(emptySet(), note) { done = true }
        await { done }
    }

    private fun photos(trackId: String): List<LoggedTrackPhotoEntity> = runBlocking { repository.listPhotos(trackId) }

    /**
     * Pending photos are the ones with negative ids.
     */
    private fun pendingPhotos() = vm.photoOverlay.value.displayedPhotos("").filter { it.id < 0 }

    /** A 40 × 30 JPEG with the given EXIF time and position. */
    private fun jpeg(name: String, time: String? = null, offset: String? = null, gps: Pair<Double, Double>? = null): Uri {
        val file = File(app.context.cacheDir, name)
        // The red channel comes from the name's hash, so different names will most likely give
        // different pixels and bytes, while the same Uri passed twice is an exact duplicate.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(name.hashCode() and 0xff, 90, 40)) }
        // Compressed at quality 90, then the EXIF tags are written into the saved file in place.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file).apply {
            time?.let { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, it) }
            offset?.let { setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, it) }
            gps?.let { setLatLong(it.first, it.second) }
            saveAttributes()
        }
        return Uri.fromFile(file)
    }
}
