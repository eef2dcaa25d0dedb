package com.telvino.app.journal

import com.telvino.app.data.gpx.TelvinoDetector
import com.telvino.app.data.gpx.DayBivouacs
import com.telvino.app.data.gpx.DetectedTelvino
import com.telvino.app.data.gpx.LocalZone
import com.telvino.app.data.gpx.TELVINO_REVIEW_VERSION
import com.telvino.app.data.model.TrackPoint
import java.time.ZoneId

/**
 * La revue des bivouacs : détecter, puis demander pour chaque telvino s'il faut séparer la
 * journée ou n'y voir qu'une pause. Fonctions pures, sans état.
 */
object TelvinoReview {

    /** Détecte les bivouacs jour par jour : chaque liste de [dayPoints] est traitée séparément. */
    fun detectDays(
        dayPoints: List<List<TrackPoint>>,
        zoneFor: (TrackPoint) -> ZoneId = LocalZone::forPoint,
    ): List<List<DetectedTelvino>> = dayPoints.map { DayBivouacs.detect(it, zoneFor) }

    /** Les bivouacs retenus : la détection moins ce que le grimpeur a reclassé en pause
     * ([refusedStopsByDay], jour par jour comme [dayPoints]).
     */
    fun effectiveDays(
        dayPoints: List<List<TrackPoint>>,
        refusedStopsByDay: List<Set<Int>>,
        zoneFor: (TrackPoint) -> ZoneId = LocalZone::forPoint,
    ): List<List<DetectedTelvino>> = dayPoints.mapIndexed { i, points ->
        DayBivouacs.effective(points, refusedStopsByDay.getOrElse(i) { emptySet() }, zoneFor)
    }

    /** Une question par telvino, jour après jour dans l'ordre de [dayBivouacs], et par arrêt
     * croissant au sein d'un même jour.
     */
    fun questions(dayBivouacs: List<List<DetectedTelvino>>): List<Question> =
        dayBivouacs.flatMapIndexed { i, bivouacs ->
            bivouacs.sortedBy { it.stopIndex }.map { Question(i, it) }
        }

    /** Les questions à poser au lancement — `null` si la revue a déjà tourné. [dayBivouacs] n'est
     * évalué que si la revue est nécessaire.
     */
    fun startupQuestions(
        reviewVersion: Int,
        dayBivouacs: () -> List<List<DetectedTelvino>>,
    ): List<Question>?{
        // Returning here leaves the dayBivouacs lambda uncalled, so detection is skipped once the
        // review has run.
        if (!needsStartupReview(reviewVersion)) return null
        return questions(dayBivouacs())
    }

    /**
     * Le plan du menu, au clic sur « BIVOUACS ». [MenuResult.Ask] si des bivouacs sont détectés,
     * chaque question marquée [Question.wasRefused] si l'arrêt a déjà été refusé.
     * [MenuResult.AllAlreadySplit] si aucun telvino n'est détecté dans les jours mais qu'il y en a
     * un à la jonction de deux jours consécutifs. [MenuResult.NoneDetected] sinon.
     */
    fun menuResult(
        dayPoints: List<List<TrackPoint>>,
        zoneFor: (TrackPoint) -> ZoneId = LocalZone::forPoint,
        refusedStopsByDay: List<Set<Int>> = emptyList(),
    ): MenuResult {
        // A day position missing from refusedStopsByDay counts as an empty set, so its questions
        // stay not refused.
        val candidates = questions(detectDays(dayPoints, zoneFor)).map {
            it.copy(
                wasRefused = it.telvino.stopIndex in refusedStopsByDay.getOrNull(it.dayPosition).orEmpty(),
            )
        }
        if (candidates.isEmpty()) {
            // Empty days are dropped first so that last() and first() cannot throw, and a junction
            // is then checked across any empty day lying between two non-empty ones.
            val nonEmptyDays = dayPoints.filter { it.isNotEmpty() }
            // Only the last point of one day and the first of the next are given to the detector;
            // a telvino found between just these two means the gap was already cut at that
            // boundary.
            val truncatedAtBoundary = nonEmptyDays.zipWithNext().any { (before, after) ->
                TelvinoDetector.detect(
                    listOf(before.last(), after.first()),
                    zoneFor,
                ).isNotEmpty()
            }
            return if (truncatedAtBoundary) MenuResult.AllAlreadySplit else MenuResult.NoneDetected
        }
        return MenuResult.Ask(candidates)
    }

    /** Ce que la revue produit une fois passée : les bivouacs à séparer (réponse [Answer.SPLIT])
     * sous [splits], les arrêts refusés sous [pauses], regroupés par jour. [reviewVersion] est la
     * version de revue atteinte.
     */
    data class Outcome(
        val splits: Map<Int, List<DetectedTelvino>>,
        val reviewVersion: Int,
        val pauses: Map<Int, List<DetectedTelvino>> = emptyMap(),
    )

    /** Réponse à une question : séparer la journée au telvino, ou n'en faire qu'une pause. */
    enum class Answer { SPLIT, PAUSE }

    /**
     * Associe chaque question à sa réponse : `SPLIT → splits, PAUSE → pauses`. Refuse des listes de
     * longueurs différentes.
     */
    fun outcome(questions: List<Question>, answers: List<Answer>): Outcome{
        // Without this check, zip would silently drop the extra answers or questions instead of
        // failing.
        require(answers.size == questions.size) {
            "${answers.size} réponse(s) pour ${questions.size} question(s)"
        }
        val answered = questions.zip(answers)
        // Returning the current version makes needsStartupReview false once this outcome is saved, so the
        // startup review does not run again.
        return Outcome(
            splits = byDay(answered.filter { it.second == Answer.SPLIT }),
            reviewVersion = TELVINO_REVIEW_VERSION,
            pauses = byDay(answered.filter { it.second == Answer.PAUSE }),
        )
    }

    /**
     * Days with no matching answer are absent from the map rather than mapped to an empty list,
     * and each list keeps the question order.
     */
    private fun byDay(answered: List<Pair<Question, Answer>>) =
        answered.groupBy({ it.first.dayPosition }, { it.first.telvino })

    /**
     * `true` si une réponse autre que [Answer.SPLIT] porte sur un telvino qui n'avait pas déjà été
     * refusé.
     */
    fun addsRefusals(questions: List<Question>, answers: List<Answer>): Boolean =
        questions.zip(answers).any { (question, answer) ->
            answer != Answer.SPLIT && !question.wasRefused
        }

    /** La revue de lancement tourne tant que la version de revue enregistrée est inférieure à l'actuelle. */
    fun needsStartupReview(reviewVersion: Int): Boolean = reviewVersion < TELVINO_REVIEW_VERSION

    /**
     * dayPosition is the index of the day in the list given to questions(), counted from zero.
     */
    data class Question(
        val dayPosition: Int,
        val telvino: DetectedTelvino,
        val wasRefused: Boolean = false,
    )

    /** Pas un Boolean : il y a deux raisons de ne pas poser de question — tout est déjà séparé, ou
     * aucun telvino n'est détecté.
     */
    sealed interface MenuResult {
        data class Ask(val questions: List<Question>) : MenuResult
        data object AllAlreadySplit : MenuResult
        data object NoneDetected : MenuResult
    }
}
