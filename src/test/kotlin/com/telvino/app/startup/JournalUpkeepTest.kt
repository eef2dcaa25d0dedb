package com.telvino.app.startup

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.telvino.app.TestApp
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.gpx.TrackStatsParameters
import com.telvino.app.db.DAY1
import com.telvino.app.db.gpx
import com.telvino.app.db.walk
import com.telvino.app.journal.JournalViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The journal's upkeep at start; its purge of the photo transit is tested with the photos. */
@RunWith(RobolectricTestRunner::class)
class JournalUpkeepTest {
    @get:Rule val app = TestApp()

    private val store = ViewModelStore()

    @After fun clear() = store.clear()

    @Test
    fun theJournalBackfillsTheFieldsOfAnOutdatedDayWhenItStarts() {
        val repository = LoggedTrackRepository(app.context)
        val file = File(app.context.cacheDir, "t.gpx").apply { writeText(gpx("Lac", walk(30, DAY1))) }
        val id = runBlocking {
            val id = repository.commitImport(repository.prepareImport(app.context.contentResolver, listOf(Uri.fromFile(file)), SpeedCalibration.DEFAULT))
            val day = repository.dao.daysForTrack(id).single()
            repository.dao.updateDay(day.copy(startedAtMillis = null, distanceMeters = null, maxElevationMeters = null, elevationBackfilled = false))
            repository.dao.updateTrack(repository.get(id)!!.copy(statsVersion = 3, distanceMeters = 0.0))
            id
        }

        val model = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app.context as Application))[JournalViewModel::class.java]
        val track = model.tracks.await { tracks -> tracks.any { it.statsVersion == TrackStatsParameters.ALGORITHM_VERSION } }.single()

        val day = runBlocking { repository.dao.daysForTrack(id).single() }
        assertEquals(DAY1.toEpochMilli(), day.startedAtMillis)
        assertEquals(true, day.elevationBackfilled)
        assertEquals(day.distanceMeters!!, track.distanceMeters, 0.01)
        assertNotNull(day.maxElevationMeters)
    }
}
