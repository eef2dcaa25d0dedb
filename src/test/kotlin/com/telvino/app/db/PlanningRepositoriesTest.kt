/*
 * Exercises the two planning stores on a Robolectric context set up by the TestApp rule. The bank
 * lists, opens, renames and deletes saved routes, and keeps each route's GPX file under filesDir.
 * The session store holds only the last track, its overnight stops and the id of the banked route
 * it came from. A third test checks that CalibrationRefresh turns logged day figures back into a
 * SpeedCalibration, and gives SpeedCalibration.DEFAULT when there are no days.
 */
package com.telvino.app.db

import com.telvino.app.TestApp
import com.telvino.app.data.db.BankedTrackRepository
import com.telvino.app.data.db.CalibrationRefresh
import com.telvino.app.data.db.LoggedTrackDayEntity
import com.telvino.app.data.db.SavedTrackRepository
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.gpx.TrackStats
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.TrackPoint
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlanningRepositoriesTest {
    @get:Rule val app = TestApp()

    /**
     * Five points 0.001° apart going north, one a minute, each 1 m higher than the last; both
     * store tests use them.
     */
    private val track = HikeTrack("Col", (0..4).map { TrackPoint(45.0 + it * 0.001, 6.0, 1000.0 + it, DAY1.plusSeconds(60L * it)) })
    private val bivouac = listOf(TelvinoPoint("t", 2))
    private val stats = TrackStats(450.0, 4.0, 0.0, 8)

    @Test
    fun theBankSavesListsNewestFirstOpensRenamesAndDeletes() = runBlocking {
        val bank = BankedTrackRepository(app.context)
        val first = bank.save(null, "Col", track, bivouac, stats)
        // Without this pause both saves could get the same timestamp, and the newest-first order
        // asserted next would not be settled.
        Thread.sleep(5)
        val second = bank.save(null, "Copie", track, emptyList(), stats)
        assertEquals(listOf(second, first), bank.list().map { it.id })

        val opened = bank.open(first)!!
        assertEquals(track.points, opened.track.points)
        assertEquals(listOf(2), opened.telvinoPoints.map { it.trackPointIndex })

        bank.rename(first, "Col du Lac")
        assertEquals("Col du Lac", bank.open(first)!!.track.name)
        // The path is read before the delete because the entry is gone from list() afterwards; it
        // is relative to filesDir.
        val file = File(app.context.filesDir, bank.list().first { it.id == first }.gpxFilePath)
        bank.delete(first)
        assertEquals(listOf(second), bank.list().map { it.id })
        assertFalse(file.exists())
    }

    @Test
    fun theSessionIsSavedLoadedAndCleared() = runBlocking {
        val session = SavedTrackRepository(app.context)
        // An empty store loads as null, not as an empty session.
        assertNull(session.loadLast())
        session.save(track, bivouac, "bank-id")
        val restored = session.loadLast()!!
        assertEquals(track, restored.track)
        assertEquals(listOf(2), restored.telvinoPoints.map { it.trackPointIndex })
        assertEquals("bank-id", restored.bankedId)
        session.clear()
        assertNull(session.loadLast())
    }

    @Test
    fun calibrationInvertsTheEstimatedDurationAndFallsBackWithoutData() {
        // 10 km flat in 2.5 h; 2 km climbing 400 m in 1.5 h; 1 h stopped in 6 h.
        val day = LoggedTrackDayEntity(
            trackId = "t", dayIndex = 0, rawGpxFilePath = "x", flatDistanceMeters = 10_000.0, flatHours = 2.5,
            steepDistanceMeters = 2_000.0, steepGainMeters = 400.0, steepHours = 1.5, stoppedHours = 1.0, elapsedSeconds = 6 * 3600,
        )
        val calibration = CalibrationRefresh.calibrationOf(listOf(day))
        // Flat: 10 km in 2.5 h gives 4 km/h. Climbing: 2 km at 4 km/h takes 0.5 h, so the other
        // hour pays for 400 m, which is 100 m of gain per km of effort. Pauses: 1 h stopped over
        // the 5 h left of the 6 h elapsed gives 20 %.
        assertEquals(4.0, calibration.walkingSpeedKmh, 1e-9)
        assertEquals(100.0, calibration.elevationGainPenaltyMetersPerKm, 1e-9)
        assertEquals(20.0, calibration.pauseFractionPercent, 1e-9)
        assertEquals(SpeedCalibration.DEFAULT, CalibrationRefresh.calibrationOf(emptyList()))
    }
}
