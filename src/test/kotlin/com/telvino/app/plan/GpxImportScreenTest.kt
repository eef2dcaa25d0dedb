/*
 * Renders GpxImportScreen in a bare ComponentActivity and walks from the route bank to a saved
 * route's weather link. A route with one stop is saved straight into BankedTrackRepository, and
 * the screen is built with a view model tied to this test's application. The test waits for the
 * bank list, opens the route, switches to the details tab and clicks the stop's weather button.
 * Robolectric records the intent that click starts, and the test checks it is a view action whose
 * link ends in the stop's coordinates.
 */
package com.telvino.app.plan

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telvino.app.R
import com.telvino.app.TestApp
import com.telvino.app.data.db.BankedTrackRepository
import com.telvino.app.data.gpx.GpxParser
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.gpximport.planificationTotalStats
import com.telvino.app.ui.gpximport.GpxImportScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpxImportScreenTest {
    /**
     * Not a rule on its own: it runs as the outer link of rules.
     */
    private val app = TestApp()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The bare host activity is declared to the package manager; the reset runs once it has ended. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(object : ExternalResource() {
        override fun before() {
            shadowOf(app.context.packageManager).addActivityIfNotPresent(ComponentName(app.context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun theBankListsTheSavedRouteOpensItAndItsStopOpensTheWeather() {
        val track = GpxParser.parse(TEST_GPX.byteInputStream())
        // The single stop, whose coordinates the weather link must end with.
        val stop = listOf(TelvinoPoint("t", 3))
        val stats = planificationTotalStats(track.points, stop, SpeedCalibration.DEFAULT)
        runBlocking { BankedTrackRepository(app.context).save(null, "Tour du lac", track, stop, stats) }
        // The shared default factory would keep the application of the first test of the run.
        compose.setContent { GpxImportScreen(viewModel(factory = ViewModelProvider.AndroidViewModelFactory(app.context as Application))) }
        // The bank list loads in the background, so the test waits up to 30 seconds for the saved
        // name to appear.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Tour du lac")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(compose.activity.getString(R.string.gpximport_open_track_button), useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Tour du lac").performClick()
        val profileTab = compose.activity.getString(R.string.planification_drawer_profil_tab)
        // Opening the route shows the planning drawer, and its profile tab appearing marks the
        // route as loaded.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(profileTab)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Tour du lac").assertExists()
        compose.onNodeWithText(compose.activity.getString(R.string.planification_drawer_details_tab)).performClick()
        compose.onNodeWithContentDescription(compose.activity.getString(R.string.planification_telvino_weather_description)).performClick()
        // The intent the weather click started, as recorded by Robolectric.
        val weather = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, weather.action)
        assertEquals("www.meteoblue.com", weather.data?.host)
        // Point 3 of TEST_GPX lies at 45.0 + 3 × 0.01 = 45.03 N and 6.0 E, written with four
        // decimals as 45.0300N6.0000E.
        assertTrue(weather.data.toString().endsWith("45.0300N6.0000E"))
    }
}
