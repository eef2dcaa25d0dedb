/*
 * Tests GpxImportViewModel: importing a GPX file, placing stops that split it into stages, saving
 * to and editing the route bank, restoring the last session, exporting and keeping the map layer.
 * TEST_GPX is a small route whose stats are easy to check. await runs Robolectric's main looper
 * while the view model's coroutines work, polling until a state appears. Each view model comes
 * from its own ViewModelStore with the Android factory, and newViewModel returns it only after its
 * bank list has loaded. A second view model built in the same test reads whatever the first one
 * persisted.
 */
package com.telvino.app.plan

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.telvino.app.R
import com.telvino.app.TestApp
import com.telvino.app.data.gpx.GpxParser
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.gpximport.CloseConfirmation
import com.telvino.app.gpximport.GpxImportUiState
import com.telvino.app.gpximport.GpxImportViewModel
import com.telvino.app.gpximport.NameDialogPurpose
import com.telvino.app.gpximport.NextOpen
import com.telvino.app.ui.map.MapLayer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A 7-point walk north (about 1.1 km a step), climbing then descending. */
internal val TEST_GPX = """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>Lac</name><trkseg>
${listOf(500, 600, 700, 800, 700, 600, 500).mapIndexed { i, ele -> """<trkpt lat="${45.0 + i * 0.01}" lon="6.0"><ele>$ele</ele></trkpt>""" }.joinToString("\n")}
</trkseg></trk></gpx>"""

/** Polls [read], running the main looper, until it gives a value. */
internal fun <T : Any> await(read: () -> T?): T {
    // Gives up after ten seconds, with an IllegalStateException thrown by check.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs posted main-thread work, including coroutines resumed on the main dispatcher,
        // before each read.
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        check(System.currentTimeMillis() < end) { "condition not reached" }
        // The short sleep lets work on background threads move on between polls.
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class GpxImportViewModelTest {
    @get:Rule val app = TestApp()
    /**
     * One store per view model, so a second newViewModel call gives a fresh instance rather than
     * the one already cached.
     */
    private val stores = mutableListOf<ViewModelStore>()

    /**
     * Clearing each store runs onCleared and cancels the view models' scopes before the next test.
     */
    @After fun clearViewModels() = stores.forEach { it.clear() }

    /** A view model built as `viewModel()` builds it, once its restore and bank listing are done. */
    private fun newViewModel(): GpxImportViewModel {
        val store = ViewModelStore().also { stores += it }
        val factory = ViewModelProvider.AndroidViewModelFactory(app.context as Application)
        val vm = ViewModelProvider(store, factory)[GpxImportViewModel::class.java]
        // bankedTracks stays null until the first listing, so a non-null value marks the model as
        // ready.
        await { vm.bankedTracks.value }
        return vm
    }

    private fun fileUri(text: String, name: String = "plan.gpx"): Uri =
        Uri.fromFile(File(app.context.cacheDir, name).apply { writeText(text) })

    private fun GpxImportViewModel.imported(): GpxImportUiState.Loaded {
        importGpx(fileUri(TEST_GPX))
        return await { uiState.value as? GpxImportUiState.Loaded }
    }

    @Test
    fun importsAGpxWithItsStats() {
        val loaded = newViewModel().imported()
        assertEquals("Lac", loaded.track.name)
        // Worked numbers: six steps of 0.01° latitude, about 1 112 m each, give about 6 672 m; the
        // climb from 500 to 800 m gives 300 m of gain.
        assertEquals(6_672.0, loaded.stats.distanceMeters, 50.0)
        assertTrue(loaded.stats.elevationGainMeters > 200 && loaded.stats.estimatedDurationMinutes > 60)
    }

    @Test
    fun aFileThatIsNotGpxGivesTheErrorState() {
        val vm = newViewModel()
        vm.importGpx(fileUri("pas un gpx", "notes.txt"))
        val error = await { vm.uiState.value as? GpxImportUiState.Error }
        assertEquals(app.context.getString(R.string.gpximport_error_open_file_failed), error.message)
    }

    @Test
    fun stopsSplitTheStagesAsTheyAreAddedMovedAndRemoved() {
        val vm = newViewModel()
        val total = vm.imported().stats.distanceMeters
        vm.addTelvinoPoint(0) // the start cannot hold a stop
        vm.addTelvinoPoint(2)
        val id = vm.telvinoPoints.value.single().id
        // A stop at point 2 splits the seven points into 0–2 and 2–6, three and five points, with
        // the stop counted in both.
        await { vm.segments.value.map { it.points.size }.takeIf { it == listOf(3, 5) } }
        assertEquals(total, vm.segments.value.sumOf { it.stats.distanceMeters }, 1.0)
        // The drag preview moves the split to point 4 (five and three points) but leaves the
        // stored stop at 2 until moveTelvinoPoint commits it.
        vm.previewTelvinoDrag(id, 4)
        await { vm.segments.value.map { it.points.size }.takeIf { it == listOf(5, 3) } }
        assertEquals(2, vm.telvinoPoints.value.single().trackPointIndex)
        vm.moveTelvinoPoint(id, 4)
        assertEquals(4, vm.telvinoPoints.value.single().trackPointIndex)
        assertNull(vm.dragPreview.value)
        // Committing clears the preview and marks the route as changed.
        assertTrue(vm.dirty.value)
        vm.removeTelvinoPoint(id)
        // With no stop left the stage list is empty, not one stage spanning the whole route.
        await { vm.segments.value.takeIf { it.isEmpty() } }
    }

    @Test
    fun savesRenamesDuplicatesAndDeletesInTheBank() {
        val vm = newViewModel()
        vm.imported()
        vm.requestSave()
        // A route that was never saved asks for a name for its first save.
        assertEquals(NameDialogPurpose.FIRST_SAVE, vm.nameDialog.value?.purpose)
        vm.confirmName("Tour du lac")
        val first = await { vm.bankedTracks.value?.singleOrNull() }
        assertEquals("Tour du lac", first.name)
        assertEquals(first.id, vm.currentBankedId.value)
        vm.requestRenameFromList(first.id, first.name)
        vm.confirmName("Lac bleu")
        await { vm.bankedTracks.value?.singleOrNull { it.name == "Lac bleu" } }
        // Renaming the route that is open also renames the loaded track.
        assertEquals("Lac bleu", (vm.uiState.value as GpxImportUiState.Loaded).track.name)
        vm.requestDuplicate()
        vm.confirmName("Copie")
        await { vm.bankedTracks.value?.takeIf { it.size == 2 } }
        // The duplicate becomes the current route, so deleting the first one from the list leaves
        // the copy open.
        val copyId = vm.currentBankedId.value!!
        vm.requestDeleteFromList(first.id, "Lac bleu")
        vm.confirmDelete()
        await { vm.bankedTracks.value?.singleOrNull()?.takeIf { it.id == copyId } }
        vm.requestDelete()
        vm.confirmDelete()
        await { vm.bankedTracks.value?.takeIf { it.isEmpty() } }
        // Deleting the open route leaves no route loaded.
        assertEquals(GpxImportUiState.Empty, vm.uiState.value)
    }

    @Test
    fun openingAnotherRouteOverUnsavedChangesAsksThenReplaces() {
        val vm = newViewModel()
        val loaded = vm.imported()
        // A second route is saved straight through the repository, so only the stop added next is
        // unsaved.
        val otherId = runBlocking { vm.bankRepository.save(null, "Autre", loaded.track, emptyList(), loaded.stats) }
        vm.addTelvinoPoint(3)
        vm.openFromBank(otherId)
        // Opening another route over that change asks first and remembers which route to open
        // next.
        assertEquals(NextOpen.Banked(otherId), vm.closeConfirmation.value?.next)
        vm.discardAndClose()
        await { vm.currentBankedId.value?.takeIf { it == otherId } }
        assertEquals("Autre", (vm.uiState.value as GpxImportUiState.Loaded).track.name)
        // The replacement starts with none of the discarded stops.
        assertTrue(vm.telvinoPoints.value.isEmpty())
    }

    @Test
    fun theSessionComesBackInANewViewModel() {
        val vm = newViewModel()
        vm.imported()
        vm.addTelvinoPoint(3)
        // Waits until the session with its stop has been persisted, since the new view model
        // restores from what loadLast returns.
        await { runBlocking { vm.repository.loadLast() }?.takeIf { it.telvinoPoints.isNotEmpty() } }
        val restored = newViewModel()
        val loaded = await { restored.uiState.value as? GpxImportUiState.Loaded }
        assertEquals("Lac", loaded.track.name)
        assertEquals(listOf(3), restored.telvinoPoints.value.map { it.trackPointIndex })
    }

    @Test
    fun aSavedRouteChangedBeforeARestartAsksBeforeClosing() {
        val vm = newViewModel()
        vm.imported()
        vm.addTelvinoPoint(2)
        vm.requestSave()
        vm.confirmName("Tour A")
        await { vm.bankedTracks.value?.singleOrNull() }
        vm.addTelvinoPoint(4)
        // The second stop, added after the bank save, must be persisted before the restart.
        await { runBlocking { vm.repository.loadLast() }?.takeIf { it.telvinoPoints.size == 2 } }
        val restored = newViewModel()
        restored.requestClose()
        // The route was saved once, so neverSaved is false, and next is null because closing leads
        // to no other route.
        assertEquals(CloseConfirmation(neverSaved = false, next = null), restored.closeConfirmation.value)
    }

    @Test
    fun exportWritesAGpxThatParsesBack() {
        val vm = newViewModel()
        val loaded = vm.imported()
        val out = File(app.context.cacheDir, "export.gpx")
        vm.exportGpx(Uri.fromFile(out), loaded.track)
        // The export runs in the background, so the file is parsed only once it has content.
        val parsed = await { out.takeIf { it.length() > 0 }?.inputStream()?.use(GpxParser::parse) }
        assertEquals(loaded.track.name, parsed.name)
        assertEquals(loaded.track.points.map { it.elevationMeters }, parsed.points.map { it.elevationMeters })
        // The last latitude is compared within 1e-9 because GPX stores it as text.
        assertEquals(loaded.track.points.last().latitude, parsed.points.last().latitude, 1e-9)
    }

    @Test
    fun theLayerChoiceIsKeptAndSatelliteFallsBackWithoutNonFreeFeatures() {
        // The first view model's choice is persisted and read back by the second.
        newViewModel().setSelectedLayer(MapLayer.SATELLITE)
        val vm = newViewModel()
        await { vm.selectedLayer.value.takeIf { it == MapLayer.SATELLITE } }
        runBlocking { SettingsPreferences(app.context).setNonFreeFeaturesDisabled(true) }
        // Turning off non-free features while the model is alive switches the satellite choice to
        // the hiking layer.
        await { vm.selectedLayer.value.takeIf { it == MapLayer.HIKING } }
    }
}
