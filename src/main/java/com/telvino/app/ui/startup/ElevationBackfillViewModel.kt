/*
 * Runs the data upgrade at launch and publishes its progress as one state flow for the startup
 * screen. Creation first backfills journal and bank tracks, which shows Running with counts, then
 * builds a batch of tracks whose bivouac review is out of date and asks its questions one at a
 * time, which shows Reviewing. Ready ends the flow. A failed backfill is logged and the review
 * still runs; a failed review is logged and jumps to Ready. answerTelvinoQuestion is the only
 * input: it collects answers against the batch held in `review` and rewrites each track as soon as
 * all its questions are answered.
 */
package com.telvino.app.ui.startup

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvino.app.data.db.BankedTrackEntity
import com.telvino.app.data.db.BankedTrackRepository
import com.telvino.app.data.db.DayPoints
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.db.readGpx
import com.telvino.app.data.db.refusedStops
import com.telvino.app.data.gpx.TELVINO_REVIEW_VERSION
import com.telvino.app.data.gpx.TrackStatsParameters
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.gpximport.planificationTotalStats
import com.telvino.app.journal.TelvinoQuestion
import com.telvino.app.journal.TelvinoReview
import com.telvino.app.journal.TelvinoReviewBatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mise à niveau des données au lancement : recalcule les stats et la présence d'altitude des
 * traces du journal et de la banque calculées par une version antérieure de l'algorithme, puis
 * pose la revue des bivouacs des traces jamais revues, question par question.
 */
class ElevationBackfillViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Checking is both the first value and the value shown while an answered track is being
     * rewritten; Running pairs the rows handled so far with the expected total.
     */
    sealed interface State {
        data object Checking : State
        data class Running(val done: Int, val total: Int) : State
        data class Reviewing(val question: TelvinoQuestion) : State
        data object Ready : State
    }

    private val bank = BankedTrackRepository(application)
    private val journal = LoggedTrackRepository(application)

    private val _state = MutableStateFlow<State>(State.Checking)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Stays null until startReview has built the batch, so answers given before then are ignored.
     * Answers line up with the batch's questions by position, so answers.size is always the index
     * of the next question.
     */
    private var review: TelvinoReviewBatch<String>? = null
    private val answers = mutableListOf<TelvinoReview.Answer>()

    init {
        viewModelScope.launch {
            // runCatching keeps a failed backfill from cancelling the launch, so the review always
            // starts once the backfill has ended one way or the other.
            runCatching { backfill() }.onFailure { Log.w(TAG, "Rattrapage des stats interrompu", it) }
            runCatching { startReview() }.onFailure {
                Log.w(TAG, "Revue des bivouacs interrompue", it)
                _state.value = State.Ready
            }
        }
    }

    /** Répond à la question affichée ; une trace dont toutes les questions ont leur réponse est découpée aussitôt. */
    fun answerTelvinoQuestion(answer: TelvinoReview.Answer) {
        val batch = review ?: return
        answers += answer
        // After the third answer, next is 3 and questionAt(3) is the fourth question of the batch.
        val next = answers.size
        val completed = batch.completedBy(answers)
        // Null means this answer completed no track, so the next question is shown at once without
        // touching the database.
        if (completed == null) {
            _state.value = State.Reviewing(batch.questionAt(next))
            return
        }
        // The content stays hidden until the track is rewritten.
        _state.value = State.Checking
        viewModelScope.launch {
            runCatching { apply(completed.track.key, completed.outcome) }
                .onFailure { Log.w(TAG, "Revue des bivouacs non appliquée", it) }
            // Once the rewrite is done, the next question is shown if one is left. With a total of
            // 4, the fourth answer gives next = 4, which ends on Ready.
            _state.value = if (next < batch.total) State.Reviewing(batch.questionAt(next)) else State.Ready
        }
    }

    private suspend fun backfill() {
        val version = TrackStatsParameters.ALGORITHM_VERSION
        val dao = bank.dao
        // A bank row that lacks both the current stats version and the elevation flag is counted
        // twice, once for each drain pass below.
        val bankTotal = dao.countTracksNeedingStatsBackfill(version) + dao.countTracksNeedingElevationAvailability()
        var done = 0
        var total = bankTotal
        // The journal's progress is posted directly. Setting done to journalTotal rather than
        // journalDone makes the bank rows count on from the end of the journal's share: with 5
        // journal rows and 3 bank rows, the total is 8 and the bank starts at done = 5.
        journal.backfillDenormalizedFields { journalDone, journalTotal ->
            done = journalTotal
            total = journalTotal + bankTotal
            _state.value = State.Running(journalDone, total)
        }

        // Each row leaves its query once handled, even when its file is unreadable.
        suspend fun drain(
            next: suspend () -> List<BankedTrackEntity>,
            update: suspend (BankedTrackEntity) -> Unit,
            skip: suspend (BankedTrackEntity) -> Unit,
        ) {
            // Fetches up to BATCH rows at a time and returns from drain on the first empty fetch.
            // It ends only because every handled row, updated or skipped, drops out of its query.
            while (true) {
                for (entity in next().ifEmpty { return }) {
                    // The postfix increment posts the count before this row is handled, so the
                    // first row shows the value done had before it.
                    _state.value = State.Running(done++, total)
                    // File reads run on the IO dispatcher. On failure, skip records a value for
                    // the row so the next fetch no longer returns it.
                    runCatching { withContext(Dispatchers.IO) { update(entity) } }.onFailure {
                        Log.w(TAG, "Trace ${entity.id} illisible", it)
                        skip(entity)
                    }
                }
            }
        }

        // With no bank rows to fix, the work ends once the journal part is done.
        if (bankTotal == 0) return
        drain(
            { dao.getTracksNeedingElevationAvailability(BATCH) },
            { entity ->
                val points = readGpx(getApplication(), entity.gpxFilePath).points
                // The track counts as having elevation if at least one of its points carries an
                // altitude.
                dao.updateElevationAvailable(entity.id, points.any { it.elevationMeters != null })
            },
            { dao.updateElevationAvailable(it.id, false) },
        )
        // The calibration is read once, as stored now, and used for every row of this pass.
        val calibration = SettingsPreferences(getApplication()).activeCalibration.first()
        drain(
            { dao.getTracksNeedingStatsBackfill(version, BATCH) },
            { entity ->
                val opened = bank.open(entity.id) ?: return@drain
                val stats = planificationTotalStats(opened.track.points, opened.telvinoPoints, calibration)
                dao.updateTrackStats(
                    entity.id, stats.distanceMeters, stats.elevationGainMeters, stats.elevationLossMeters,
                    stats.estimatedDurationMinutes, version, stats.elevationAvailable,
                )
            },
            { dao.markStatsVersion(it.id, version) },
        )
    }

    /**
     * For each journal track, startupQuestions looks at its review version and gets a lambda that
     * builds its effective days, with refused stops taken out. A null result means the track needs
     * no review, and mapNotNull drops it. The day files are read on the IO dispatcher.
     */
    private suspend fun startReview() {
        val daysByTrack = journal.allDaysByTrackId()
        val tracks = withContext(Dispatchers.IO) {
            journal.list().mapNotNull { track ->
                val days = daysByTrack[track.id].orEmpty()
                TelvinoReview.startupQuestions(track.telvinoReviewVersion) {
                    TelvinoReview.effectiveDays(DayPoints.readAll(getApplication(), days), days.map { it.refusedStops() })
                }?.let { TelvinoReviewBatch.Track(track.id, track.name, it) }
            }
        }
        // A track without bivouacs is reviewed as soon as it is looked at.
        tracks.filter { it.questions.isEmpty() }
            .forEach { apply(it.key, TelvinoReview.Outcome(emptyMap(), TELVINO_REVIEW_VERSION)) }
        val batch = TelvinoReviewBatch(tracks)
        review = batch
        // An empty batch means there is nothing to ask, so the flow goes straight to Ready.
        _state.value = if (batch.total > 0) State.Reviewing(batch.questionAt(0)) else State.Ready
    }

    /**
     * Takes the splits, review version and pauses of the outcome, matched to the track's days by
     * their position.
     */
    private suspend fun apply(trackId: String, outcome: TelvinoReview.Outcome) {
        journal.applyTelvinoReviewByDayPosition(trackId, outcome.splits, outcome.reviewVersion, outcome.pauses)
    }

    private companion object {
        const val TAG = "ElevationBackfill"
        /**
         * The number of rows fetched per query during the drain.
         */
        const val BATCH = 20
    }
}
