/*
 * Drives JournalViewModel, and once GpxImportViewModel, through whole flows on Robolectric. The
 * flows cover importing one or several GPX files, answering duplicate, multi-file and bivouac
 * questions, filtering by tag, renaming, deleting, editing notes, mapping, calibrating and
 * analysing. The view model works off the main thread, so every step is followed by await, which
 * idles the main looper until the expected state appears. Most waits also require
 * ExclusiveOperations.current to be null, so the next action never starts while an import still
 * holds the exclusive slot.
 */
package com.telvino.app.journal

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.telvino.app.R
import com.telvino.app.TestApp
import com.telvino.app.data.db.CalibrationRefresh
import com.telvino.app.data.db.DuplicateMatch
import com.telvino.app.data.gpx.ReferenceSource
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.db.DAY1
import com.telvino.app.db.DAY2
import com.telvino.app.db.gpx
import com.telvino.app.db.walk
import com.telvino.app.gpximport.GpxImportUiState
import com.telvino.app.gpximport.GpxImportViewModel
import com.telvino.app.gpximport.NameDialogPurpose
import com.telvino.app.gpximport.NameDialogRequest
import com.telvino.app.ui.map.MapLayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JournalViewModelTest {
    @get:Rule val app = TestApp()

    private val store = ViewModelStore()
    /**
     * Lazy so that the view model is built inside a test, once the TestApp rule has set up
     * app.context; both view models share store.
     */
    private val vm by lazy {
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app.context as Application))[JournalViewModel::class.java]
    }

    /**
     * Clearing the store clears its view models after each test.
     */
    @After fun clear() = store.clear()

    @Test
    fun theListShowsEachTrekWithItsDaysAndIsFilteredByTag() {
        import(file("lac.gpx", gpx("Lac", walk(30, DAY1))))
        import(file("col.gpx", gpx("Col", walk(20, DAY2))), file("col2.gpx", gpx(null, walk(20, DAY2.plusSeconds(86_400)))), multiDay = true)
        val col = vm.tracks.value.first { it.name == "Col" }
        val info = vm.dayInfoByTrackId.value.getValue(col.id)
        // Two files joined as one trek give two days with one overnight stop between them.
        assertEquals(2 to 1, info.dayCount to info.telvinoCount)
        assertEquals(2, info.dates.size)
        // Each file's 20 points span 19 minutes, so two days make 2 × 19 × 60 s; the night between
        // them is not counted.
        assertEquals(2 * 19 * 60L, info.realDuration!!.elapsedSeconds)

        runBlocking { vm.repository.addTag(col.id, "col") }
        // addTag goes straight to the repository, so refresh is needed before tagsByTrackId sees
        // the tag.
        vm.refresh()
        await { vm.tagsByTrackId.value.isNotEmpty() }
        vm.toggleFilterTag("col")
        await { vm.filteredTracks.value.size == 1 }
        assertEquals(listOf("Col"), vm.filteredTracks.value.map { it.name })
        // Toggling the same tag again removes the filter, and both treks show.
        vm.toggleFilterTag("col")
        await { vm.filteredTracks.value.size == 2 }
    }

    @Test
    fun aFileAlreadyInTheJournalAsksBeforeImportingAndANonGpxFileFails() {
        val lac = file("lac.gpx", gpx("Lac", walk(30, DAY1)))
        import(lac)
        vm.importTracks(listOf(lac))
        await { vm.duplicateWarning.value != null }
        // Importing the same file again is reported as an exact match, and the import waits for an
        // answer.
        assertTrue(vm.duplicateWarning.value!!.second is DuplicateMatch.Exact)
        vm.confirmImportAnyway()
        // confirmImportAnyway imports a second copy, so the list grows to two.
        await { vm.tracks.value.size == 2 && ExclusiveOperations.current.value == null }

        vm.importTracks(listOf(file("notes.txt", "pas un GPX")))
        await { vm.importError.value != null }
        assertEquals(app.context.getString(R.string.journal_error_track_unreadable), vm.importError.value)
        // A failed import leaves the exclusive slot free.
        assertNull(ExclusiveOperations.current.value)
    }

    @Test
    fun separateImportsReportImportedDuplicateAndFailedFiles() {
        val lac = gpx("Lac", walk(30, DAY1))
        vm.importTracks(listOf(file("a.gpx", lac), file("b.gpx", lac), file("c.gpx", gpx("Col", walk(20, DAY2))), file("d.gpx", "<gpx")))
        await { vm.multiFileImportChoice.value != null }
        assertEquals(4, vm.multiFileImportChoice.value!!.fileCount)
        vm.chooseSeparateImport()
        await { vm.separateImportReport.value != null }
        // a.gpx imports, b.gpx has the same content and is skipped, c.gpx imports and the
        // unreadable d.gpx fails, which gives 2, 1 and 1.
        assertEquals(SeparateImportReport(imported = 2, duplicatesSkipped = 1, failed = 1), vm.separateImportReport.value)
        assertEquals(setOf("Lac", "Col"), vm.tracks.value.map { it.name }.toSet())
        assertNull(ExclusiveOperations.current.value)
    }

    @Test
    fun theImportReviewSplitsATwoDayFileAtItsBivouac() {
        vm.importTracks(listOf(file("t.gpx", twoDays)))
        await { vm.telvinoQuestion.value != null }
        // twoDays holds one night, so one question is asked.
        assertEquals(1, vm.telvinoQuestion.value!!.total)
        vm.answerTelvinoQuestion(TelvinoReview.Answer.SPLIT)
        await { vm.tracks.value.isNotEmpty() && ExclusiveOperations.current.value == null }
        val track = vm.tracks.value.single()
        // Answering the review records version 1 on the trek.
        assertEquals(1, track.telvinoReviewVersion)
        assertEquals(2, vm.dayInfoByTrackId.value.getValue(track.id).dayCount)
    }

    @Test
    fun chosenTreksShowTogetherOnTheMapInTheChosenLayer() {
        import(file("lac.gpx", gpx("Lac", walk(30, DAY1))))
        import(file("col.gpx", gpx("Col", walk(20, DAY2))))
        vm.showOnMap(vm.tracks.value)
        await { vm.uiState.value is JournalUiState.MultiTrack }
        // walk(30) and walk(20) give 30 and 20 points per map entry here.
        assertEquals(setOf(30, 20), (vm.uiState.value as JournalUiState.MultiTrack).entries.map { it.second.points.size }.toSet())
        vm.setSelectedLayer(MapLayer.SATELLITE)
        await { vm.selectedLayer.value == MapLayer.SATELLITE }
        vm.closeMultiTrack()
        // closeMultiTrack returns to Overview at once, with no wait.
        assertEquals(JournalUiState.Overview, vm.uiState.value)
    }

    @Test
    fun aTrekIsRenamedThenDeleted() {
        val detail = open(file("lac.gpx", gpx("Lac", walk(30, DAY1))))
        vm.renameTrack(detail.entry, "  Lac Blanc ")
        // The name is trimmed, and both the open detail and the list update.
        await { (vm.uiState.value as JournalUiState.Detail).entry.name == "Lac Blanc" && vm.tracks.value.single().name == "Lac Blanc" }

        vm.requestDelete(detail.entry)
        vm.confirmDelete()
        await { vm.tracks.value.isEmpty() && vm.uiState.value == JournalUiState.Overview }
        // confirmDelete also clears the pending confirmation, and the trek's days are deleted with
        // it.
        assertNull(vm.deleteConfirmation.value)
        assertTrue(runBlocking { vm.repository.allDaysByTrackId() }.isEmpty())
    }

    @Test
    fun tagsAndNoteAreSaved() {
        val id = open(file("lac.gpx", gpx("Lac", walk(30, DAY1)))).entry.id
        var saved = false
        vm.saveEdits(setOf("lac", "solo"), "- eau\n- pain") { saved = true }
        await { saved }
        // The second callback resets the flag, so waiting on !saved proves that it ran.
        vm.saveEdits(setOf("solo"), "- eau") { saved = false }
        await { !saved }
        // Tags are replaced rather than merged: "lac" is gone after the second save.
        assertEquals(mapOf(id to listOf("solo")), runBlocking { vm.repository.tagsByTrackId() })
        assertEquals("- eau", runBlocking { vm.repository.get(id) }!!.note)
        assertEquals(listOf("solo"), vm.currentTags.value)
        assertEquals("- eau", (vm.uiState.value as JournalUiState.Detail).entry.note)
        assertEquals(listOf("solo"), vm.tagsByTrackId.value[id])
    }

    @Test
    fun detectingBivouacsSplitsAStoredTrekThenFindsItAllSplit() {
        vm.importTracks(listOf(file("t.gpx", twoDays)))
        await { vm.telvinoQuestion.value != null }
        // PAUSE keeps the night as a pause, so the trek is stored as a single day.
        vm.answerTelvinoQuestion(TelvinoReview.Answer.PAUSE)
        await { vm.tracks.value.isNotEmpty() && ExclusiveOperations.current.value == null }
        vm.openTrack(vm.tracks.value.single())
        await { vm.uiState.value is JournalUiState.Detail }

        vm.detectBivouacs()
        await { vm.telvinoQuestion.value != null }
        vm.answerTelvinoQuestion(TelvinoReview.Answer.SPLIT)
        await { (vm.uiState.value as? JournalUiState.Detail)?.days?.size == 2 }

        // With every night already split, a new detection asks nothing and reports a message
        // instead.
        vm.detectBivouacs()
        await { vm.telvinoDetectMessage.value != null }
        assertEquals(app.context.getString(R.string.telvino_detect_all_split), vm.telvinoDetectMessage.value)
    }

    @Test
    fun aSplitTrekIsDuplicatedIntoThePlanificationWithItsBivouac() {
        vm.importTracks(listOf(file("t.gpx", twoDays)))
        await { vm.telvinoQuestion.value != null }
        vm.answerTelvinoQuestion(TelvinoReview.Answer.SPLIT)
        await { vm.tracks.value.isNotEmpty() && ExclusiveOperations.current.value == null }
        vm.openTrack(vm.tracks.value.single())
        await { vm.uiState.value is JournalUiState.Detail }
        val request = vm.duplicatePlanRequest()!!
        // Day 1 of twoDays has 30 points, so its last index, 29, is the bivouac; there are 60
        // points in all.
        assertEquals(listOf(29), request.telvinoPoints.map { it.trackPointIndex })
        assertEquals(60, request.track.points.size)

        val planning = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app.context as Application))[GpxImportViewModel::class.java]
        // The planning view model must leave Loading before the duplicate request is sent.
        await { planning.uiState.value !is GpxImportUiState.Loading }
        planning.duplicateFromJournal(request)
        // The proposed name is built from the trek's name, "Traversée".
        assertEquals(NameDialogRequest("Copie de Traversée", NameDialogPurpose.DUPLICATE), planning.nameDialog.value)
        planning.confirmName("Copie de Traversée")
        await { planning.bankedTracks.value?.singleOrNull()?.name == "Copie de Traversée" }
        assertEquals(listOf(29), planning.telvinoPoints.value.map { it.trackPointIndex })
    }

    @Test
    fun theSpeedIsCalibratedFromTwoChosenTreks() {
        import(file("a.gpx", gpx("A", walk(30, DAY1))))
        import(file("b.gpx", gpx("B", walk(40, DAY2))))
        import(file("c.gpx", gpx("C", walk(10, DAY2.plusSeconds(3 * 86_400)))))
        // Only A and B are chosen; C must stay out of the calibration.
        val ids = vm.tracks.value.filter { it.name != "C" }.map { it.id }.toSet()
        var done = false
        vm.selectForCalibration(ids) { done = true }
        await { done }
        runBlocking {
            val days = vm.repository.allDaysByTrackId().filterKeys { it in ids }.values.flatten()
            assertEquals(ids, vm.settingsPreferences.selectedTrackIds.first())
            // The stored selection calibration must equal calibrationOf over exactly the days of A
            // and B.
            assertEquals(CalibrationRefresh.calibrationOf(days), vm.settingsPreferences.selectionCalibration.first())
        }
    }

    @Test
    fun theAnalysisOfATimedTrekHasItsTotalsAndTimeline() {
        open(file("lac.gpx", gpx("Lac", walk(30, DAY1))))
        vm.showAnalysis()
        await { vm.analysis.value != null }
        val result = vm.analysis.value!!
        // 30 points a minute apart span 29 minutes.
        assertEquals(29 * 60.0, result.analysis.totals.elapsedSeconds, 1.0)
        assertEquals(1, result.timeline.days!!.size)
        assertTrue(result.analysis.days.single().segments.isNotEmpty())
        vm.closeTrack()
        // closeTrack also drops the analysis.
        assertNull(vm.analysis.value)
    }

    @Test
    fun theAnalysisComparesThePacesWithTheWholeJournal() {
        import(file("col.gpx", gpx("Col", walk(30, DAY1))))
        // The same slope walked more slowly: 3.3 km/h against the journal's 4 km/h.
        open(file("lac.gpx", gpx("Lac", walk(30, DAY2, everySeconds = 90))))
        vm.showAnalysis()
        await { vm.analysis.value != null }
        val analysis = vm.analysis.value!!.analysis
        assertEquals(ReferenceSource.REFERENCE, analysis.referenceSource)
        // Class 1 marks a pace slower than the reference, which the Col trek supplies.
        assertEquals(setOf(1), analysis.days.single().segments.mapNotNull { it.paceClass }.toSet())
    }

    /**
     * Two days of 30 points joined in one file named Traversée, with a night between them.
     */
    private val twoDays = gpx("Traversée", walk(30, DAY1) + walk(30, DAY2, fromStep = 30))

    private fun file(name: String, content: String): Uri = Uri.fromFile(File(app.context.cacheDir, name).apply { writeText(content) })

    /** Imports [uris] as one trek and waits until it is listed. */
    private fun import(vararg uris: Uri, multiDay: Boolean = false) {
        // The count taken before the import lets the wait detect exactly one new trek.
        val before = vm.tracks.value.size
        vm.importTracks(uris.toList())
        // Several files first raise a choice between one multi-day trek and separate imports.
        if (multiDay) {
            await { vm.multiFileImportChoice.value != null }
            vm.chooseMultiDayImport()
        }
        await { vm.tracks.value.size == before + 1 && ExclusiveOperations.current.value == null }
    }

    private fun open(uri: Uri): JournalUiState.Detail {
        import(uri)
        // Opens the first trek of the list, so after earlier imports it opens whichever trek the
        // list puts first.
        vm.openTrack(vm.tracks.value.first())
        await { vm.uiState.value is JournalUiState.Detail }
        return vm.uiState.value as JournalUiState.Detail
    }
}

/** Runs the main looper until [done], while the database and IO work on their own threads. */
internal fun await(done: () -> Boolean) {
    // After 10 s the assertion below fails the test.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling first means that updates posted to the main thread are applied before done()
        // reads them.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        // A short sleep lets the background threads progress between checks.
        Thread.sleep(5)
    }
}
