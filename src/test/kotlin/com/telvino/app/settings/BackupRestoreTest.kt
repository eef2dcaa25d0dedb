/*
 * Runs settings backup and restore end to end through SettingsViewModel against real storage. The
 * first test fills the app with a logged track and its photo, a banked route and a calibration,
 * then writes an archive. It then removes or changes each of these, restores, and checks that
 * every one comes back. The second test feeds restore an archive from a newer format and a file
 * that is not a zip, and expects each to be refused with its own result while the existing track
 * stays. Each wait also requires ExclusiveOperations to be idle, so the next step never overlaps a
 * running operation.
 */
package com.telvino.app.settings

import android.net.Uri
import com.telvino.app.R
import com.telvino.app.data.backup.DataBackup
import com.telvino.app.data.backup.RestoreResult
import com.telvino.app.data.db.BankedTrackRepository
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.gpx.GpxParser
import com.telvino.app.data.gpx.TrackStats
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.db.DAY1
import com.telvino.app.db.gpx
import com.telvino.app.db.walk
import com.telvino.app.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest : SettingsTestBase() {

    @Test
    fun aBackupRestoredIntoAnEmptiedAppBringsTheTreksTheBankAndTheSettingsBack() = runBlocking {
        val trackId = importTrack()
        // Ten bytes, 0 to 9, whose length is checked after the restore.
        addPhoto(trackId, "photos/a.jpg", ByteArray(10) { it.toByte() }, "a")
        val bank = BankedTrackRepository(context)
        val bankId = bank.save(null, "Col", GpxParser.parse(gpx(null, walk(20, DAY1)).byteInputStream()), emptyList(), TrackStats(1.0, 0.0, 0.0, 1))
        val settings = SettingsPreferences(context)
        // Its first value is the walking speed read back at the end; it is set to 3.0 before
        // restoring, so a 5.0 can only come from the archive.
        settings.setManualCalibration(5.0, 80.0, 12.0)
        val archive = Uri.fromFile(File(context.cacheDir, "backup.zip"))
        val model = model<SettingsViewModel>()

        model.backup(archive)
        // The backup is over once its time is recorded and no progress is shown.
        waitFor { model.lastBackupAt.value != null && model.dataOperationProgress.value == null }
        assertNull(model.backupError.value)

        repository.delete(trackId)
        bank.delete(bankId)
        settings.setManualCalibration(3.0, 100.0, 0.0)
        model.restore(archive)
        waitFor { model.restoreOutcome.value != null && ExclusiveOperations.current.value == null }
        assertEquals(RestoreResult.Success, model.restoreOutcome.value)

        val restored = LoggedTrackRepository(context)
        assertEquals(listOf(trackId), restored.list().map { it.id })
        // walk(30, DAY1) gives the 30 points.
        assertEquals(30, restored.open(trackId)!!.points.size)
        assertEquals(10, File(context.filesDir, "photos/a.jpg").length())
        assertEquals("Col", BankedTrackRepository(context).open(bankId)!!.track.name)
        assertEquals(5.0, SettingsPreferences(context).manualCalibration.first().walkingSpeedKmh, 0.0)
    }

    @Test
    fun anArchiveOfANewerFormatOrABrokenFileIsRefusedAndChangesNothing() = runBlocking {
        val trackId = importTrack()
        val newer = File(context.cacheDir, "newer.zip")
        ZipOutputStream(newer.outputStream()).use {
            it.putNextEntry(ZipEntry("manifest.properties"))
            // The manifest alone, as key=value lines, with formatVersion one past
            // DataBackup.FORMAT_VERSION.
            it.write("formatVersion=${DataBackup.FORMAT_VERSION + 1}\nfileCount=0\n".toByteArray())
        }
        val model = model<SettingsViewModel>()

        model.restore(Uri.fromFile(newer))
        waitFor { model.restoreOutcome.value != null && ExclusiveOperations.current.value == null }
        // The result carries both the archive's version and the supported one.
        assertEquals(RestoreResult.VersionTooNew(DataBackup.FORMAT_VERSION + 1, DataBackup.FORMAT_VERSION), model.restoreOutcome.value)

        // Dismissing clears the first outcome, so the next wait sees only the broken file's
        // result.
        model.dismissRestoreOutcome()
        model.restore(Uri.fromFile(File(context.cacheDir, "broken.zip").apply { writeText("pas une archive") }))
        waitFor { model.restoreOutcome.value != null && ExclusiveOperations.current.value == null }
        assertEquals(RestoreResult.Error(context.getString(R.string.restore_read_source_failed)), model.restoreOutcome.value)
        // The refused restores left the existing track in place.
        assertTrue(repository.list().any { it.id == trackId })
    }
}
