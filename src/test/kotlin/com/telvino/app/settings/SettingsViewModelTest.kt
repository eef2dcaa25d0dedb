/*
 * Exercises SettingsViewModel under Robolectric across four behaviours. The calibration setters
 * must change the duration planned for a fixed route, and the flags must survive a reopen of the
 * settings store. The tests also cover the two-step photo purge and the refusal of a backup while
 * another exclusive operation holds the lock. Setters take effect asynchronously, so each step
 * polls with waitFor until the view model's state shows the change before asserting.
 */
package com.telvino.app.settings

import android.net.Uri
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.model.TrackPoint
import com.telvino.app.data.operations.ExclusiveOperation
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.data.operations.exclusiveOperationRefusalMessage
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.data.prefs.SpeedCalibrationMode
import com.telvino.app.data.prefs.settingsDataStoreHolder
import com.telvino.app.gpximport.planificationTotalStats
import com.telvino.app.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest : SettingsTestBase() {

    @Test
    fun theCalibrationModeAndManualValuesChangeThePlannedEstimate() = runBlocking {
        val model = model<SettingsViewModel>()
        // 6 km climbing 600 m.
        val points = (0..60).map { TrackPoint(45.0 + it * 0.0009, 6.0, 1000.0 + it * 10, null) }
        // Reads whatever calibration the stored preferences currently make active, so each call
        // reflects the last mode and manual values written.
        suspend fun planned() = planificationTotalStats(points, emptyList(), model.settingsPreferences.activeCalibration.first()).estimatedDurationMinutes
        val initial = planned()

        // The assertions rely on the starting mode feeding the manual values into the active
        // calibration; otherwise raising the speed to 7 km/h would not shorten the plan.
        model.setManualSpeed(7.0)
        waitFor { model.manualCalibration.value.walkingSpeedKmh == 7.0 }
        val faster = planned()
        assertTrue(faster < initial)
        // A 50 m/km penalty on the 600 m climb must lengthen the plan again, and the speed set
        // before stays 7.0, so setting one manual value does not reset the other.
        model.setManualPenalty(50.0)
        waitFor { model.manualCalibration.value.elevationGainPenaltyMetersPerKm == 50.0 }
        assertTrue(planned() > faster)
        assertEquals(7.0, model.manualCalibration.value.walkingSpeedKmh, 0.0)

        // Once in SELECTION mode, the plan must match SpeedCalibration.DEFAULT exactly, so the
        // manual values set above no longer apply.
        model.setMode(SpeedCalibrationMode.SELECTION)
        waitFor { model.mode.value == SpeedCalibrationMode.SELECTION }
        assertEquals(planificationTotalStats(points, emptyList(), SpeedCalibration.DEFAULT).estimatedDurationMinutes, planned())
    }

    @Test
    fun theNonFreeAndPhotosFlagsPersist() = runBlocking {
        val model = model<SettingsViewModel>()
        model.setNonFreeFeaturesDisabled(true)
        model.setPhotosEnabled(false)
        waitFor { model.nonFreeFeaturesDisabled.value && !model.photosEnabled.value }
        // Clears the view model so nothing of it keeps using the store while the store is reset
        // and reopened.
        clearModels()
        // The old store releases its file once its scope has ended: wait for that before reopening.
        val scope = settingsDataStoreHolder.javaClass.getDeclaredField("scope").apply { isAccessible = true }
        val job = (scope.get(settingsDataStoreHolder) as CoroutineScope).coroutineContext.job
        settingsDataStoreHolder.reset()
        // Bounded to 5 s, so a store that never closes fails the test with a timeout instead of
        // hanging it.
        withTimeout(5_000) { job.join() }

        // A new SettingsPreferences opened after the reset, so only values that were actually
        // persisted can pass these checks.
        val stored = SettingsPreferences(context)
        assertTrue(stored.nonFreeFeaturesDisabled.first())
        assertFalse(stored.photosEnabled.first())
    }

    @Test
    fun purgeEmptiesThePhotos() = runBlocking {
        val trackId = importTrack()
        addPhoto(trackId, "photos/a.jpg", ByteArray(10), "a")
        addPhoto(trackId, "photos/b.jpg", ByteArray(10), "b")
        val model = model<SettingsViewModel>()

        // The purge takes two steps: the request only sets the pending confirmation to the photo
        // count, 2 here, and nothing is deleted until confirm.
        model.requestPhotoPurge()
        waitFor { model.photoPurgeConfirmation.value == 2 }
        model.confirmPhotoPurge()
        // The purge counts as finished only when the count is 0, the progress is cleared and no
        // exclusive operation is held, which shows it took the lock and released it.
        waitFor { model.journalPhotoCount.value == 0 && model.dataOperationProgress.value == null && ExclusiveOperations.current.value == null }

        // Confirming clears the pending count, and both the database rows and the file under
        // filesDir are gone.
        assertEquals(null, model.photoPurgeConfirmation.value)
        assertEquals(0, repository.countAllPhotos())
        assertFalse(File(context.filesDir, "photos/a.jpg").exists())
    }

    @Test
    fun aSecondLongOperationIsRefusedWhileOneRuns() {
        val model = model<SettingsViewModel>()
        // The test takes the lock itself with a journal import, so the backup must be turned away.
        assertTrue(ExclusiveOperations.tryStart(ExclusiveOperation.JOURNAL_IMPORT))
        val archive = File(context.cacheDir, "refused.zip")

        // The checks follow without any waiting, so the refusal must already show in backupError
        // when backup returns.
        model.backup(Uri.fromFile(archive))

        assertEquals(exclusiveOperationRefusalMessage(context), model.backupError.value)
        // The journal import still holds the lock, and no archive file was created.
        assertEquals(ExclusiveOperation.JOURNAL_IMPORT, ExclusiveOperations.current.value)
        assertFalse(archive.exists())
    }
}
