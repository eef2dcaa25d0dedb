/*
 * End-to-end test of the bilan. The first test imports three GPX tracks through the repository,
 * computes bilanOf from the journal and checks the totals, the monthly series and the records,
 * then opens the screen and switches metric. The second test checks that an empty journal shows
 * the empty bilan, whose button moves to the journal tab. Every walk step is 60 s, 83 m and 5 m of
 * climb unless set otherwise, and the expected numbers follow from that.
 */
package com.telvino.app.bilan

import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telvino.app.MainActivity
import com.telvino.app.R
import com.telvino.app.TestApp
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.db.gpx
import com.telvino.app.db.walk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class BilanTest {
    private val app = TestApp()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The RuleChain puts TestApp around the compose rule, so the reset happens before the activity
     * launches and again after it finishes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Lazy, so the repository is built inside the test, after TestApp has reset the shared state.
     */
    private val repository by lazy { LoggedTrackRepository(app.context) }

    @Test
    fun theBilanSumsTheJournalByMonthAndKeepsItsRecords() {
        runBlocking {
            import("Lac", walk(30, JUNE_2024))
            // Two days, so one night, in July; a steep climb a year after the first outing.
            import("Traversée", walk(40, JULY_2024), walk(20, JULY_2024.plusSeconds(23 * 3600), fromStep = 40))
            import("Col", walk(20, JUNE_2025, up = 15))
        }
        val bilan = runBlocking { bilanOf(repository.list(), repository.allDaysByTrackId()) }

        // Durations are 29, 39, 19 and 19 steps of 60 s. Gains are 145, 195, 95 and 285 m, adding
        // up to 720; the 5 m between the two Traversée days is not counted.
        assertEquals(listOf(3, 720, 1740 + 2340 + 1140 + 1140), bilan.totals.run { listOf(count, elevationGainMeters.toInt(), durationSeconds!!.toInt()) })
        // 106 steps of about 83.4 m give 8.84 km.
        assertEquals(8.84, bilan.totals.distanceMeters / 1000, 0.01)
        val months = bilan.series.getValue(ProgressionMetric.SORTIES).points.map { it.yearMonth }
        // The series runs from the first outing's month up to the current month, so take(13)
        // covers June 2024 to June 2025.
        assertEquals(YearMonth.of(2024, 6) to YearMonth.now(), months.first() to months.last())
        fun values(metric: ProgressionMetric) = bilan.series.getValue(metric).points.take(13).map { it.value?.times(10)?.toInt() }
        assertEquals(listOf(10, 10) + List(10) { 0 } + 10, values(ProgressionMetric.SORTIES))
        assertEquals(listOf(0, 10) + List(11) { 0 }, values(ProgressionMetric.BIVOUACS))
        // Values are multiplied by ten and truncated: July has 58 steps, about 4.84 km, giving 48;
        // June 2025 has 19 steps, about 1.58 km, giving 15.
        assertEquals(listOf(24, 48) + List(10) { 0 } + 15, values(ProgressionMetric.KM))
        assertEquals(listOf(1450, 2900) + List(10) { 0 } + 2850, values(ProgressionMetric.DPLUS))
        // Months without an outing have no speed (null) rather than 0. At 83.4 m per minute, every
        // walk runs at 5.0 km/h.
        assertEquals(listOf(50, 50) + List(10) { null } + 50, values(ProgressionMetric.VITESSE))
        assertEquals(MostActiveMonthInsight(6, 2, 2024), bilan.insight)

        val july14 = LocalDate.of(2024, 7, 14)
        // Worked values: 39 steps give 3252 m; 19 steps of 15 m give 285; the last point is at
        // 1000 + 59 × 5 = 1295; the night stop is at 1195. On 14 July, 3.25 km plus 195 m / 100
        // gives 5.2, shown as 5. For the VAM, 285 m in 19 min gives 900 m/h.
        assertEquals(
            listOf(
                BilanRecordKind.MAX_DISTANCE_DAY to "Traversée $july14 3252",
                BilanRecordKind.MAX_GAIN_DAY to "Col 2025-06-20 285",
                BilanRecordKind.MAX_ALTITUDE to "Traversée 2024-07-15 1295",
                BilanRecordKind.HIGHEST_TELVINO to "Traversée $july14 1195",
                BilanRecordKind.BIGGEST_TREK to "Traversée $july14 2",
                BilanRecordKind.KM_EFFORT to "Traversée $july14 5",
                BilanRecordKind.VAM to "Col 2025-06-20 900",
            ),
            bilan.records.map { it.kind to "${it.trackName} ${it.date} ${it.value.toInt()}" },
        )

        // The screen shows them, and switches metric.
        openBilan(compose.activity.resources.getQuantityString(R.plurals.bilan_totals_label, 3, 3))
        compose.onNodeWithText(compose.activity.getString(R.string.bilan_metric_label_km)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.bilan_metric_chart_title_km)).assertExists()
        // Five records belong to the Traversée, and all five fall in July 2024.
        compose.onAllNodesWithText("Traversée · juillet 2024").assertCountEquals(5)
    }

    @Test
    fun anEmptyJournalLeadsToTheJournal() {
        // On a fresh journal the bilan opens on its empty state.
        openBilan(compose.activity.getString(R.string.bilan_empty_title))
        compose.onNodeWithText(compose.activity.getString(R.string.bilan_empty_button_go_journal)).performClick()
        compose.onNode(hasText(compose.activity.getString(R.string.journal_list_screen_title)) and isSelectable()).assertIsSelected()
    }

    private fun openBilan(shown: String) {
        // The sections appear once the startup gate is past.
        val tab = hasText(compose.activity.getString(R.string.bilan_screen_title)) and isSelectable()
        compose.waitUntil(30_000) { compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tab).performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Writes one GPX file per day, named after the track and the day index, then prepares and
     * commits them as a single import and returns the new track id.
     */
    private suspend fun import(name: String, vararg days: List<String>): String = repository.commitImport(
        repository.prepareImport(app.context.contentResolver, days.mapIndexed { i, points -> source("$name$i.gpx", gpx(name, points)) }, SpeedCalibration.DEFAULT),
    )

    private fun source(name: String, gpx: String): Uri = Uri.fromFile(File(app.context.cacheDir, name).apply { writeText(gpx) })
}

private val JUNE_2024 = Instant.parse("2024-06-12T08:00:00Z")
private val JULY_2024 = Instant.parse("2024-07-14T08:00:00Z")
private val JUNE_2025 = Instant.parse("2025-06-20T08:00:00Z")
