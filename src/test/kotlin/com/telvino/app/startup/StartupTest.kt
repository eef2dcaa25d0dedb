/*
 * Checks the work done at start-up. ElevationBackfillViewModel must recompute a banked route with
 * an outdated stats version while reporting progress. The same view model must ask the review
 * question for an unreviewed two-day trek and split it on the answer, and JournalViewModel must
 * refill the fields of an outdated journal day. View models are built directly or through a
 * per-test ViewModelStore cleared afterwards, and their StateFlows are waited on with await.
 */
package com.telvino.app.startup

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.telvino.app.TestApp
import com.telvino.app.data.db.BankedTrackRepository
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.gpx.TrackStats
import com.telvino.app.data.gpx.TrackStatsParameters
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.TrackPoint
import com.telvino.app.db.DAY1
import com.telvino.app.db.DAY2
import com.telvino.app.db.gpx
import com.telvino.app.db.walk
import com.telvino.app.journal.JournalViewModel
import com.telvino.app.journal.TelvinoReview
import com.telvino.app.ui.startup.ElevationBackfillViewModel
import com.telvino.app.ui.startup.ElevationBackfillViewModel.State
import com.telvino.app.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @get:Rule val app = TestApp()

    private val journal by lazy { LoggedTrackRepository(app.context) }
    private val store = ViewModelStore()

    @After fun clear() = store.clear()

    @Test
    fun anOutdatedBankRouteIsRecomputedBehindTheProgressThenTheGateOpens() {
        val bank = BankedTrackRepository(app.context)
        // Five points 0.001° of latitude apart, about 111 m each, climbing 10 m per step at
        // one-minute intervals.
        val track = HikeTrack("Col", (0..4).map { TrackPoint(45.0 + it * 0.001, 6.0, 1000.0 + it * 10, DAY1.plusSeconds(60L * it)) })
        val id = runBlocking {
            // Saved with zero stats, then rewritten with statsVersion 3 and elevationAvailable
            // null, so the start-up check treats it as outdated.
            bank.save(null, "Col", track, listOf(TelvinoPoint("t", 2)), TrackStats(0.0, 0.0, 0.0, 0)).also { id ->
                bank.dao.save(bank.dao.get(id)!!.copy(statsVersion = 3, elevationAvailable = null))
            }
        }

        val model = ElevationBackfillViewModel(app.context as Application)
        val states = mutableListOf<State>()
        // Collecting on Unconfined records each state as it is emitted, including short-lived ones
        // that a later read of value would miss.
        val recording = CoroutineScope(Dispatchers.Unconfined).launch { model.state.collect { states += it } }
        model.state.await { it == State.Ready }
        recording.cancel()

        // The whole sequence is compared, so any extra, missing or reordered emission fails the
        // test.
        assertEquals(listOf(State.Checking, State.Running(0, 2), State.Running(1, 2), State.Ready), states)
        val stored = runBlocking { bank.dao.get(id)!! }
        // Recomputation stamps the current algorithm version and marks elevation as available.
        assertEquals(TrackStatsParameters.ALGORITHM_VERSION to true, stored.statsVersion to stored.elevationAvailable)
        // Four steps of about 111 m give 445 m ± 1, so the distance was recomputed from the points
        // rather than kept at the 0 it was saved with.
        assertEquals(445.0, stored.distanceMeters, 1.0)
    }

    @Test
    fun theStartupReviewSplitsAnUnreviewedTrekOnSplit() {
        // Two 30-point walks on DAY1 and DAY2, the second numbered from step 30, imported as one
        // trek that has not been reviewed.
        val id = importTrek(gpx("Traversée", walk(30, DAY1) + walk(30, DAY2, fromStep = 30)))

        val model = ElevationBackfillViewModel(app.context as Application)
        // The question comes from the state that matched; it is number 1 of 1 because this is the
        // only trek awaiting review.
        val question = (model.state.await { it is State.Reviewing } as State.Reviewing).question
        assertEquals(Triple("Traversée", 1, 1), Triple(question.trackName, question.number, question.total))
        model.answerTelvinoQuestion(TelvinoReview.Answer.SPLIT)
        model.state.await { it == State.Ready }

        val days = runBlocking { journal.allDaysByTrackId().getValue(id) }
        // Points 0–29 and 30–59 become separate days, one for each walk.
        assertEquals(listOf(0 to 29, 30 to 59), days.map { it.firstPointIndex to it.lastPointIndex })
        assertEquals(1, runBlocking { journal.get(id)!!.telvinoReviewVersion })
    }

    /** The journal's upkeep at start; its purge of the photo transit is tested with the photos. */
    @Test
    fun theJournalBackfillsTheFieldsOfAnOutdatedDayWhenItStarts() {
        val id = importTrek(gpx("Lac", walk(30, DAY1)))
        runBlocking {
            val day = journal.dao.daysForTrack(id).single()
            // Clears the day's start time, distance and maximum elevation, marks it as not
            // backfilled, and makes the track outdated with version 3 and zero distance.
            journal.dao.updateDay(day.copy(startedAtMillis = null, distanceMeters = null, maxElevationMeters = null, elevationBackfilled = false))
            journal.dao.updateTrack(journal.get(id)!!.copy(statsVersion = 3, distanceMeters = 0.0))
        }

        // Built through the store, so clear() tears the model down after the test.
        val model = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app.context as Application))[JournalViewModel::class.java]
        // Waits until the track list shows the current algorithm version; single() also requires
        // that exactly one track exists.
        val track = model.tracks.await { tracks -> tracks.any { it.statsVersion == TrackStatsParameters.ALGORITHM_VERSION } }.single()

        val day = runBlocking { journal.dao.daysForTrack(id).single() }
        // The day is refilled: its start is DAY1, it is marked backfilled, its distance matches
        // the track's to 0.01 m, and it has a maximum elevation.
        assertEquals(DAY1.toEpochMilli() to true, day.startedAtMillis to day.elevationBackfilled)
        assertEquals(day.distanceMeters!!, track.distanceMeters, 0.01)
        assertEquals(true, day.maxElevationMeters != null)
    }

    /**
     * Every call writes the same t.gpx in the cache, overwriting the last one, and imports it with
     * the default calibration, returning the track id.
     */
    private fun importTrek(gpx: String): String = runBlocking {
        val file = File(app.context.cacheDir, "t.gpx").apply { writeText(gpx) }
        journal.commitImport(journal.prepareImport(app.context.contentResolver, listOf(Uri.fromFile(file)), SpeedCalibration.DEFAULT))
    }
}

/** Waits until the state passes [reached], and returns that state. */
internal fun <T> StateFlow<T>.await(reached: (T) -> Boolean): T {
    // seen starts at the current value and is updated on each poll, so what is returned is the
    // value that passed, not a later read that may have moved on.
    var seen = value
    waitFor { reached(value.also { seen = it }) }
    return seen
}
