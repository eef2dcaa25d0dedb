/*
 * Tests LoggedTrackRepository against a real database and real files under Robolectric, with GPX
 * text built by walk and gpx. The tests cover a track's whole life from import to deletion, the
 * classification of possible duplicates, and the two ways of handling a night: splitting it into
 * day rows during a reviewed import, or refusing it later on an unreviewed track. DAY1, DAY2, walk
 * and gpx are internal so other test packages can build the same tracks.
 */
package com.telvino.app.db

import android.net.Uri
import com.telvino.app.TestApp
import com.telvino.app.data.db.DuplicateMatch
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.db.PhotoStorageSummary
import com.telvino.app.data.gpx.SpeedCalibration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class LoggedTrackRepositoryTest {
    /**
     * The rule resets the database and stores before and after each test, so every test starts
     * from an empty journal.
     */
    @get:Rule val app = TestApp()

    private val repository by lazy { LoggedTrackRepository(app.context) }

    @Test
    fun anImportedTrackIsReadBackRenamedThenDeletedWithItsRowsAndFiles() = runBlocking {
        // Given out of order: the import orders the days by their first timestamps.
        val sources = listOf(source("b.gpx", gpx(null, walk(30, DAY2, fromStep = 30))), source("a.gpx", gpx("Tour du lac", walk(30, DAY1))))
        val id = repository.commitImport(repository.prepareImport(app.context.contentResolver, sources, SpeedCalibration.DEFAULT))
        repository.addTag(id, "lac")
        repository.updateNote(id, "Beau temps")
        val photoId = repository.dao.insertPhoto(LoggedTrackPhotoEntity(trackId = id, filePath = "photos/p.jpg", addedAtMillis = 1, contentHash = "h"))
        // The photo file is written by hand with 3 bytes, which is what the storage summary must
        // then report for its single photo.
        val photoFile = File(app.context.filesDir, "photos/p.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3)) }
        repository.updatePhotoCaptions(mapOf(photoId to "Sommet")) {}
        repository.rename(id, "Lac")

        val entry = repository.get(id)!!
        assertEquals("Lac" to "Beau temps", entry.name to entry.note)
        assertEquals(DAY1.toEpochMilli(), entry.startedAt)
        val detail = repository.openDetail(id)!!
        assertEquals(listOf(DAY1.toEpochMilli(), DAY2.toEpochMilli()), detail.days.map { it.startedAtMillis })
        // Each source file becomes one day of 30 points, and the track reads back all 60.
        assertEquals(listOf(30, 30), detail.daySegments.map { it.points.size })
        assertEquals(60, repository.open(id)!!.points.size)
        assertEquals(mapOf(id to listOf("lac")), repository.tagsByTrackId())
        assertEquals("Sommet", repository.listPhotos(id).single().caption)
        assertEquals(PhotoStorageSummary(1, 3), repository.photoStorageSummary())

        repository.delete(id)
        assertTrue(repository.list().isEmpty())
        assertTrue(repository.allDaysByTrackId().isEmpty())
        assertTrue(repository.tagsByTrackId().isEmpty())
        assertEquals(0, repository.countAllPhotos())
        assertFalse(photoFile.exists())
        // Deleting the only track removes its raw GPX file too, leaving the folder empty.
        assertTrue(File(app.context.filesDir, "logged_gpx").list()!!.isEmpty())
    }

    @Test
    fun duplicatesAreExactProbableOrOnASharedDay() = runBlocking {
        val id = import(gpx("Lac", walk(30, DAY1)))
        val existing = repository.get(id)!!
        assertEquals(DuplicateMatch.Exact(existing), repository.findDuplicate(prepare(gpx("Lac", walk(30, DAY1)))))
        // Same start and distance, other content.
        assertEquals(DuplicateMatch.Probable(existing), repository.findDuplicate(prepare(gpx("Autre nom", walk(30, DAY1)))))
        // Twenty points starting 3 h after the first track fall on the same day without matching
        // it, so they count as a shared day.
        assertEquals(DuplicateMatch.SharedDay(existing, 1, 1), repository.findDuplicate(prepare(gpx(null, walk(20, DAY1.plusSeconds(3 * 3600))))))
        // Seven days later, no day is shared, so no duplicate is found.
        assertNull(repository.findDuplicate(prepare(gpx(null, walk(30, DAY1.plusSeconds(7 * 86_400))))))
    }

    @Test
    fun aReviewedTwoDayFileIsSplitIntoDayRowsAndARefusedNightStaysInOneDay() = runBlocking {
        val twoDays = gpx("Traversée", walk(30, DAY1) + walk(30, DAY2, fromStep = 30))
        val prepared = prepare(twoDays)
        // Merged into one file, the 23 h gap gives a single day with one detected night.
        val night = prepared.days.single().bivouacs
        // The night runs from index 29, the last point of DAY1, to index 30, the first point of
        // DAY2.
        assertEquals(listOf(29 to 30), night.map { it.stopIndex to it.resumeIndex })

        // Accepting that night for day 0 under review version 1 splits the track at the stop.
        val split = repository.commitImportReviewed(prepared, mapOf(0 to night), 1, emptyMap())
        val days = repository.allDaysByTrackId().getValue(split)
        assertEquals(listOf(0 to 29, 30 to 59), days.map { it.firstPointIndex to it.lastPointIndex })
        assertEquals(listOf(DAY1.toEpochMilli(), DAY2.toEpochMilli()), days.map { it.startedAtMillis })
        assertEquals(1, repository.get(split)!!.telvinoReviewVersion)

        // The same file unreviewed: one day keeping its night, until the night is refused.
        val kept = import(twoDays)
        assertEquals(listOf(29), repository.openDetail(kept)!!.telvinoStopIndices)
        // Refusing the night through the pauses map returns true. It is stored as the text "29"
        // and drops out of the stop indices.
        assertTrue(repository.applyTelvinoReviewByDayPosition(kept, emptyMap(), 1, mapOf(0 to night)))
        val day = repository.allDaysByTrackId().getValue(kept).single()
        assertEquals("29", day.refusedTelvinoStops)
        assertTrue(repository.openDetail(kept)!!.telvinoStopIndices.isEmpty())

        // Both tracks read one raw file: deleting one keeps it for the other.
        repository.delete(split)
        // The kept track still reads all 60 points after the other one is deleted.
        assertEquals(60, repository.open(kept)!!.points.size)
    }

    private suspend fun prepare(gpx: String) =
        repository.prepareImport(app.context.contentResolver, listOf(source("t${gpx.hashCode()}.gpx", gpx)), SpeedCalibration.DEFAULT)

    private suspend fun import(gpx: String) = repository.commitImport(prepare(gpx))

    private fun source(name: String, gpx: String): Uri =
        Uri.fromFile(File(app.context.cacheDir, name).apply { writeText(gpx) })
}

internal val DAY1: Instant = Instant.parse("2024-06-03T08:00:00Z")
/**
 * 23 h after 08:00 UTC falls on the next calendar day at 07:00, so the two walks land on separate
 * days.
 */
internal val DAY2: Instant = DAY1.plusSeconds(23 * 3600)

/** [count] points [everySeconds] apart, 83 m north and [up] m higher at each step. */
internal fun walk(count: Int, start: Instant, fromStep: Int = 0, up: Int = 5, everySeconds: Long = 60): List<String> = (0 until count).map { i ->
    val step = fromStep + i
    """<trkpt lat="${45.0 + step * 0.00075}" lon="6.0"><ele>${1000 + step * up}</ele><time>${start.plusSeconds(everySeconds * i)}</time></trkpt>"""
}

/**
 * A null name leaves out the name element, which gives a nameless track.
 */
internal fun gpx(name: String?, points: List<String>): String =
    """<?xml version="1.0" encoding="UTF-8"?><gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1"><trk>""" +
        (name?.let { "<name>$it</name>" } ?: "") + "<trkseg>" + points.joinToString("") + "</trkseg></trk></gpx>"
