/*
 * Drives MainActivity through the photo-storage prompt shown after an update. A stored journal
 * photo and a last-prompted version one below the current build make the prompt appear. Choosing
 * "later" records the current version, so the prompt stays hidden until the next version, and
 * choosing "never" marks it dismissed for good. The prompt is found by its message text, and the
 * stored prompt state is polled from preferences until it reaches the expected value.
 */
package com.telvino.app.startup

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.telvino.app.BuildConfig
import com.telvino.app.MainActivity
import com.telvino.app.R
import com.telvino.app.TestApp
import com.telvino.app.waitFor
import com.telvino.app.data.db.LoggedTrackEntity
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.gpx.TrackStatsParameters
import com.telvino.app.data.prefs.markUpdatePromptShown
import com.telvino.app.data.prefs.UpdatePromptState
import com.telvino.app.data.prefs.shouldShowUpdatePrompt
import com.telvino.app.data.prefs.updatePromptState
import com.telvino.app.ui.startup.PhotoStorageChoiceViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoStorageChoicePromptTest {
    /**
     * Order 0 makes TestApp the outer rule, so the app is set up before the empty compose rule
     * starts tracking the activity the scenario launches.
     */
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun thePromptShowsAfterAnUpdateLaterDefersItToTheNextVersionAndNeverEndsIt() {
        val version = BuildConfig.VERSION_CODE
        fun text(id: Int) = app.context.getString(id)
        // Polls for up to 30 s until the message's presence matches shown; onAllNodesWithText
        // gives an empty list instead of failing when nothing matches.
        fun promptShown(shown: Boolean) = compose.waitUntil(30_000) {
            compose.onAllNodesWithText(text(R.string.storage_choice_prompt_message)).fetchSemanticsNodes().isNotEmpty() == shown
        }
        // The store's edit runs its transform on the caller's main thread, so that thread keeps turning meanwhile.
        fun stored(reached: (UpdatePromptState) -> Boolean): UpdatePromptState {
            lateinit var state: UpdatePromptState
            // Each poll reads one snapshot through runBlocking, and state keeps the last one read,
            // which is the one that satisfied reached.
            waitFor { reached(runBlocking { app.context.updatePromptState.first() }.also { state = it }) }
            return state
        }
        runBlocking {
            val dao = LoggedTrackRepository(app.context).dao
            // The track carries the current ALGORITHM_VERSION and owns the photo through the
            // shared id t.
            dao.insertTrack(LoggedTrackEntity("t", "Lac", 0, "h", 0.0, 0.0, 0.0, 0, 0, statsVersion = TrackStatsParameters.ALGORITHM_VERSION))
            dao.insertPhoto(LoggedTrackPhotoEntity(trackId = "t", filePath = "photos/p.jpg", addedAtMillis = 1, contentHash = "h"))
            // Storing version − 1 as last prompted makes the current build look like a new update;
            // for example, 42 is stored against a VERSION_CODE of 43.
            app.context.markUpdatePromptShown(version - 1)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            promptShown(true)
            compose.onNodeWithText(text(R.string.msg_post_update_later)).performClick()
            promptShown(false)
            // After "later", the stored last-prompted version must become the current one.
            val later = stored { it.lastPromptedVersionCode == version }
            // Checked directly with that stored state: false for this version and true for version
            // + 1, with the third argument true in both calls.
            assertEquals(false to true, shouldShowUpdatePrompt(version, later, true) to shouldShowUpdatePrompt(version + 1, later, true))

            // The prompt must leave before the store is set back.
            lateinit var model: PhotoStorageChoiceViewModel
            // Taken from the activity's own provider, so this is the same instance the screen
            // uses.
            scenario.onActivity { model = ViewModelProvider(it)[PhotoStorageChoiceViewModel::class.java] }
            waitFor { model.state.value == PhotoStorageChoiceViewModel.State.Hidden }
            // Hidden plus an idle compose tree means the "later" answer has fully settled, so the
            // reset below is read as fresh state.
            compose.waitForIdle()
            // Storing version − 1 again brings the prompt back for the same build, so "never" can
            // be tried.
            runBlocking { app.context.markUpdatePromptShown(version - 1) }
            promptShown(true)
            compose.onNodeWithText(text(R.string.msg_post_update_never)).performClick()
            promptShown(false)
            // After "never", the prompt is refused even for the next version.
            assertEquals(false, shouldShowUpdatePrompt(version + 1, stored { it.dismissedForever }, true))
        }
    }
}
