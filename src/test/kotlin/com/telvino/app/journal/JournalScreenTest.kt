/*
 * Drives MainActivity through Compose. A trek imported straight into LoggedTrackRepository must
 * appear in the journal list, and tapping it must open its detail with the analysis button.
 */
package com.telvino.app.journal

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telvino.app.MainActivity
import com.telvino.app.R
import com.telvino.app.TestApp
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.db.DAY1
import com.telvino.app.db.gpx
import com.telvino.app.db.walk
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JournalScreenTest {
    /**
     * Order 0 makes TestApp apply before the activity rule launches MainActivity, so the activity
     * starts on the prepared app.
     */
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aTrekOfTheListOpensItsDetail() {
        val repository = LoggedTrackRepository(app.context)
        val source = Uri.fromFile(File(app.context.cacheDir, "lac.gpx").apply { writeText(gpx("Lac Blanc", walk(30, DAY1))) })
        // prepareImport followed by commitImport stores the file without any dialog, before the
        // screen is opened.
        runBlocking { repository.commitImport(repository.prepareImport(app.context.contentResolver, listOf(source), SpeedCalibration.DEFAULT)) }

        val journal = compose.activity.getString(R.string.journal_list_screen_title)
        // The sections appear once the startup gate is past.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(journal).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(journal).onFirst().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Lac Blanc").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Lac Blanc").performClick()
        val analysisButton = compose.activity.getString(R.string.journal_detail_view_analysis)
        compose.waitUntil(30_000) { compose.onAllNodesWithText(analysisButton).fetchSemanticsNodes().isNotEmpty() }
    }
}
