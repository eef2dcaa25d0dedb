/*
 * Smoke test that MainActivity starts, shows its section navigation and switches to settings
 * without throwing. The TestApp rule is ordered to run around the compose rule, so shared state is
 * reset before the activity launches.
 */
package com.telvino.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 makes this the outer rule: its reset runs before the activity starts and after it
     * finishes.
     */
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnThePlanificationAndSwitchesSection() {
        val activity = compose.activity
        val settings = activity.getString(R.string.settings_screen_title)
        // The sections appear once the startup gate has found nothing to bring up to date.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(settings).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(settings).performClick()
        // No assertion follows; the test fails only if the click or the recomposition it causes
        // throws.
        compose.waitForIdle()
    }
}
