/*
 * Holds test fixtures used across the package: walk builds a straight northward track, and gpx
 * writes it out as GPX text. The tests parse that text with GpxParser and check planning figures
 * from planificationTotalStats and planificationSegments. They also write a track with GpxWriter
 * and read it back, and look up a point's zone with LocalZone.
 */
package com.telvino.app.gpx

import com.telvino.app.data.gpx.GpxParser
import com.telvino.app.data.gpx.GpxWriter
import com.telvino.app.data.gpx.LocalZone
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.TrackPoint
import com.telvino.app.gpximport.planificationSegments
import com.telvino.app.gpximport.planificationTotalStats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId

/** 0.0005° of latitude, the step of the test tracks. */
internal const val STEP_METERS = 55.597

/**
 * The start time of every walk unless another one is passed.
 */
internal val T0: Instant = Instant.parse("2024-06-03T08:00:00Z")

/** A track going north by 0.0005° a step, one step a minute from [start], climbing [climb] m a step from 1000 m at step 0. */
internal fun walk(steps: Int, start: Instant? = T0, climb: Double? = 5.0, fromStep: Int = 0): List<TrackPoint> =
    (0..steps).map { k ->
        TrackPoint(45.0 + (fromStep + k) * 0.0005, 6.0, climb?.let { 1000.0 + it * (fromStep + k) }, start?.plusSeconds(60L * k))
    }

/**
 * Writes a single track segment. Elevation and time are written only when present, so points
 * without them read back with nulls. The extensions hold an element that is never closed, so every
 * parse in these tests also meets markup of that kind.
 */
internal fun gpx(points: List<TrackPoint>, name: String = "Boucle"): String = buildString {
    append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">")
    append("<trk><name>$name</name><extensions><x:unclosed xmlns:x=\"urn:x\"></extensions><trkseg>")
    for (p in points) {
        append("<trkpt lat=\"${p.latitude}\" lon=\"${p.longitude}\">")
        p.elevationMeters?.let { append("<ele>$it</ele>") }
        p.time?.let { append("<time>$it</time>") }
        append("</trkpt>")
    }
    append("</trkseg></trk></gpx>")
}

@RunWith(RobolectricTestRunner::class)
class GpxTrackTest {

    private fun parse(xml: String): HikeTrack = GpxParser.parse(xml.byteInputStream())

    @Test
    fun parsesATrackAndEstimatesItsWalkingTime() {
        val track = parse(gpx(walk(20)))
        assertEquals("Boucle", track.name)
        assertEquals(21, track.points.size)
        val stats = planificationTotalStats(track.points, emptyList(), SpeedCalibration(3.5, 100.0, 10.0))
        // walk(20) makes 21 points, so there are 20 steps and 20 × 5 = 100 m of gain.
        assertEquals(20 * STEP_METERS, stats.distanceMeters, 0.5)
        assertEquals(100.0, stats.elevationGainMeters, 0.01)
        assertTrue(stats.elevationAvailable)
        // 1.112 km + 100 m / (100 m/km) = 2.112 km-effort at 3.5 km/h = 36.2 min, plus 10 % of pauses.
        assertEquals(40, stats.estimatedDurationMinutes)
    }

    @Test
    fun parsesATrackWithoutTimesNorElevation() {
        val track = parse(gpx(walk(20, start = null, climb = null)))
        assertEquals(21, track.points.size)
        assertTrue(track.points.all { it.time == null && it.elevationMeters == null })
        val stats = planificationTotalStats(track.points, emptyList(), SpeedCalibration.DEFAULT)
        assertFalse(stats.elevationAvailable)
        assertEquals(0.0, stats.elevationGainMeters, 0.0)
        // With no elevation the gain is 0, so only the distance enters the estimate.
        assertEquals(19, stats.estimatedDurationMinutes)
    }

    @Test
    fun givesEachStageItsStatsBetweenOvernightStops() {
        val points = walk(20)
        val telvino = listOf(TelvinoPoint("t1", 10))
        // The same stop list fills both list arguments. The stop at index 10 ends the first stage
        // and starts the second, so each stage holds 11 points.
        val stages = planificationSegments(points, telvino, telvino, SpeedCalibration.DEFAULT)
        assertEquals(listOf(11, 11), stages.map { it.points.size })
        assertEquals(10 * STEP_METERS, stages[1].stats.distanceMeters, 0.5)
        // The step leaving the telvino is a series break: its 5 m count in no stage nor in the total,
        // while its distance still does.
        assertEquals(listOf(50.0, 45.0), stages.map { it.stats.elevationGainMeters })
        // Stage 1 climbs steps 0 to 10, which is 50 m. Stage 2 loses the step from 10 to 11, which
        // leaves 9 × 5 = 45 m. The total is their sum, 95 m.
        val total = planificationTotalStats(points, telvino, SpeedCalibration.DEFAULT)
        assertEquals(95.0, total.elevationGainMeters, 0.01)
        assertEquals(20 * STEP_METERS, total.distanceMeters, 0.5)
    }

    @Test
    fun writesAGpxThatReadsBackTheSame() {
        // Mixes points without elevation and without time with a name that holds an accent and an
        // ampersand. The writer must escape text and leave out absent fields for the parse to give
        // an equal HikeTrack.
        val points = walk(2) + TrackPoint(45.01, 6.001, null, T0.plusSeconds(600)) +
            TrackPoint(45.02, 6.002, 1200.5, null)
        val track = HikeTrack("Tour des Écrins & co", points)
        val out = ByteArrayOutputStream()
        GpxWriter.write(track, out)
        assertEquals(track, GpxParser.parse(out.toByteArray().inputStream()))
    }

    @Test
    fun findsTheTimeZoneOfAPoint() {
        // The zone comes from the coordinates alone; elevation and time are null.
        assertEquals(ZoneId.of("Europe/Paris"), LocalZone.forPoint(TrackPoint(45.9, 6.87, null, null)))
        assertEquals(ZoneId.of("Asia/Tokyo"), LocalZone.forPoint(TrackPoint(35.36, 138.73, null, null)))
    }
}
