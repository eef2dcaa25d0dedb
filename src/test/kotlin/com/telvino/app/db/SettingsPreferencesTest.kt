/*
 * Checks that the SettingsPreferences flows return defaults on a fresh store, then return the
 * calibration, selected trek ids and photo mode once they are written. activeCalibration follows
 * the mode, so it gives the selection values only after setMode(SELECTION).
 */
package com.telvino.app.db

import com.telvino.app.TestApp
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.data.prefs.SpeedCalibrationMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPreferencesTest {
    @get:Rule val app = TestApp()

    @Test
    fun settingsReadTheirDefaultsThenWhatWasWritten() = runBlocking {
        val prefs = SettingsPreferences(app.context)
        assertEquals(SpeedCalibrationMode.MANUAL, prefs.mode.first())
        assertEquals(prefs.MANUAL_PAUSE_INITIAL_PERCENT, prefs.activeCalibration.first().pauseFractionPercent, 0.0)
        // No photo mode has been decided yet, while the effective photoStorageMode already falls
        // back to FULL.
        assertNull(prefs.photoStorageModeDecision.first())
        assertEquals(PhotoStorageMode.FULL, prefs.photoStorageMode.first())

        val selection = SpeedCalibration(4.2, 80.0, 12.0)
        prefs.setSelectionCalibration(selection, setOf("a", "b"))
        // The selection is stored first and the mode is switched afterwards; activeCalibration is
        // read only after both writes.
        prefs.setMode(SpeedCalibrationMode.SELECTION)
        prefs.setPhotoStorageMode(PhotoStorageMode.REDUCED)

        assertEquals(selection, prefs.activeCalibration.first())
        assertEquals(setOf("a", "b"), prefs.selectedTrackIds.first())
        assertEquals(PhotoStorageMode.REDUCED, prefs.photoStorageModeDecision.first())
        assertEquals(PhotoStorageMode.REDUCED, prefs.photoStorageMode.first())
    }
}
