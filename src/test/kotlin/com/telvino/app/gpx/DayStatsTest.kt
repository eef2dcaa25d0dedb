/*
 * Tests the figures computed from timed journal days. JournalDayStats separates nights from a
 * track and totals distance, gain, pauses and slope bands. TrackPauseDetector finds stops, and
 * RealDurationCalculator adds up days. TrackAnalysis and TrackTimeline rate segments against a
 * reference pace. Tracks come from the walk helper, and every zone lookup is fixed to UTC so clock
 * times stay as written.
 */
package com.telvino.app.gpx

import com.telvino.app.data.db.LoggedTrackDayEntity
import com.telvino.app.data.gpx.DayTimeline
import com.telvino.app.data.gpx.JournalDayStats
import com.telvino.app.data.gpx.PaceBandSum
import com.telvino.app.data.gpx.RealDurationCalculator
import com.telvino.app.data.gpx.ReferenceSource
import com.telvino.app.data.gpx.TerrainCategory
import com.telvino.app.data.gpx.TrackAnalysis
import com.telvino.app.data.gpx.TrackTimeline
import com.telvino.app.data.gpx.TrackPause
import com.telvino.app.data.gpx.TrackPauseDetector
import com.telvino.app.data.model.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneOffset

class DayStatsTest {

    /**
     * Every point gets UTC as its zone, whatever its coordinates.
     */
    private val utc = { _: TrackPoint -> ZoneOffset.UTC }

    /** Day 1: 08:00 to 08:40, climbing; night; day 2 from 07:00 the next morning, 40 steps further on. */
    private val twoDays = walk(40) + walk(40, start = T0.plusSeconds(23 * 3600), fromStep = 41)

    @Test
    fun detectsTheNightOfATwoDayTrack() {
        val stats = JournalDayStats.of(twoDays, zoneFor = utc)
        // walk(40) gives 41 points with indices 0 to 40, so the night runs from index 40 at 08:40
        // to index 41 at 07:00 the next day.
        assertEquals(listOf(40 to 41), stats.bivouacs.map { it.stopIndex to it.resumeIndex })
        // 23 h 40 min from first to last point, less the 22 h 20 min night.
        assertEquals(80 * 60L, stats.elapsedSeconds)
        // The night step is a series break: the 5 m it climbs are not counted.
        assertEquals(400.0, stats.stats.elevationGainMeters, 0.01)
        // Steps 0 to 81 make 81 steps; the night step counts in the distance even though its climb
        // does not.
        assertEquals(81 * STEP_METERS, stats.stats.distanceMeters, 1.0)
        assertEquals(0.0, stats.sums.pausedSeconds, 0.0)
        // 222 m segments climbing 20 m: 9 %, slope band 2, 3.3 km/h.
        assertEquals(listOf(2), stats.sums.paceBands.map { it.band })
    }

    @Test
    fun aRefusedNightCountsAsAPause() {
        val stats = JournalDayStats.of(twoDays, zoneFor = utc, refusedStops = setOf(40))
        assertTrue(stats.bivouacs.isEmpty())
        assertEquals(listOf(40), stats.refusedNights.map { it.stopIndex })
        // The whole span from 08:00 to 07:40 the next day now counts as elapsed.
        assertEquals((23 * 60 + 40) * 60L, stats.elapsedSeconds)
        // The refused night, from 08:40 to 07:00, comes back as a single pause of 80 400 s.
        assertEquals(22 * 3600.0 + 20 * 60, stats.sums.pausedSeconds, 0.0)
        // The refused night no longer breaks the series: the 5 m between the days count.
        assertEquals(405.0, stats.stats.elevationGainMeters, 0.01)
    }

    @Test
    fun detectsPausesFromStillnessAndFromABrokenTrace() {
        val before = walk(9)
        // Five fixes on the spot at indices 10 to 14, from 08:10 to 08:14; with index 9 at 08:09,
        // this gives the 300 s pause (9, 14).
        val still = (1..5).map { before.last().copy(time = before.last().time!!.plusSeconds(60L * it)) }
        // Indices 15 to 24 resume at 08:15 from step 10, one step beyond where the walk stopped.
        val after = walk(9, start = T0.plusSeconds(15 * 60), fromStep = 10)
        // The trace breaks 10 minutes long between two points 5 m apart.
        val broken = after.last().let { it.copy(latitude = it.latitude + 0.000045, time = it.time!!.plusSeconds(600)) }
        val points = before + still + after + broken
        assertEquals(
            listOf(TrackPause(9, 14, 300.0), TrackPause(24, 25, 600.0)),
            TrackPauseDetector.detect(points),
        )
        assertEquals(900.0, JournalDayStats.of(points, zoneFor = utc).sums.pausedSeconds, 0.0)
    }

    @Test
    fun aTrackWithoutElevationGivesNoSlopeFigures() {
        val stats = JournalDayStats.of(walk(40, climb = null), zoneFor = utc)
        assertFalse(stats.stats.elevationAvailable)
        assertEquals(40 * 60L, stats.elapsedSeconds)
        assertTrue(stats.sums.paceBands.isEmpty())
        assertEquals(0, stats.sums.aggregate.flatCount)
        assertEquals(null, stats.maxElevationMeters)
    }

    @Test
    fun sumsTheRealDurationOfTheTimedDays() {
        fun day(elapsed: Long?, paused: Double?) =
            LoggedTrackDayEntity(trackId = "t", dayIndex = 0, rawGpxFilePath = "t.gpx", elapsedSeconds = elapsed, pausedSeconds = paused)
        // Elapsed time adds only the timed days, 3600 + 2400 = 6000 s, and the untimed day drops
        // out together with its 300 s of pauses. The walking share is (6000 - 600) / 6000 = 90 %.
        assertEquals(
            RealDurationCalculator.RealDuration(6000, 90),
            RealDurationCalculator.forDays(listOf(day(3600, 600.0), day(2400, 0.0), day(null, 300.0))),
        )
        // A day of unknown pauses leaves the walking share unknown.
        assertEquals(
            RealDurationCalculator.RealDuration(6000, null),
            RealDurationCalculator.forDays(listOf(day(3600, 600.0), day(2400, null))),
        )
        assertEquals(null, RealDurationCalculator.forDays(listOf(day(null, null))))
    }

    @Test
    fun analysesEachDayAgainstTheReferencePace() {
        val climb = walk(20)
        // Fifteen fixes on the spot at indices 21 to 35, from 08:21 to 08:35; index 20 is at
        // 08:20, which gives the 900 s pause.
        val still = (1..15).map { climb.last().copy(time = T0.plusSeconds(60L * (20 + it))) }
        val day1 = climb + still + walk(20, start = T0.plusSeconds(36 * 60), fromStep = 21)
        // Day 2 loses 5 m a step, so it is made of descents only.
        val day2 = walk(20, start = T0.plusSeconds(24 * 3600), climb = -5.0, fromStep = 100)
        val days = listOf(day1, day2)

        val own = TrackAnalysis.of(days, zoneFor = utc)
        assertEquals(ReferenceSource.HIKE, own.referenceSource)
        // Against the hike's own pace, every segment of an even walk goes at the usual pace.
        assertTrue(own.days.flatMap { it.segments }.all { it.paceClass == 2 })
        assertEquals(listOf(900.0), own.days[0].pauses.map { it.seconds })
        assertEquals(1, own.totals.pauseCount)

        val timeline = TrackTimeline.of(own, days)
        assertEquals(
            listOf(listOf(TerrainCategory.CLIMBS), listOf(TerrainCategory.DESCENTS)),
            timeline.days!!.map { day -> day.phases.map { it.category } },
        )
        // The pause starts 1200 s, that is 20 minutes, after the day's first point and lasts 900
        // s.
        assertEquals(listOf(DayTimeline.Pause(1200.0, 900.0)), timeline.days!![0].pauses)

        // A usual 6 km/h on 10 % climbs: the 3.3 km/h climbs are much slower; descents have no reference.
        val reference = TrackAnalysis.of(days, reference = listOf(PaceBandSum(2, 5, 1000.0, 600.0)), zoneFor = utc)
        assertEquals(ReferenceSource.REFERENCE, reference.referenceSource)
        assertEquals(setOf(0), reference.days[0].segments.map { it.paceClass }.toSet())
        // Descents fall in a band with no reference entry, so they get no class.
        assertEquals(setOf(null), reference.days[1].segments.map { it.paceClass }.toSet())
    }
}
