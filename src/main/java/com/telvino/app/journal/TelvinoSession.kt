package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackEntity
import com.telvino.app.data.db.PreparedImport

/**
 * Une session de revue, quelle que soit son origine. [answers] recoit les
 * reponses donnees aux [questions].
 */
sealed class TelvinoSession {

    abstract val questions: List<TelvinoReview.Question>

    /**
     * Holds one answer per question, in the same order, so answer i belongs to questions[i].
     */
    val answers: MutableList<TelvinoReview.Answer> = mutableListOf()

    /**
     * A single-source session has no track name to show, so trackName stays null.
     */
    open fun questionAt(index: Int): TelvinoQuestion =
        TelvinoQuestion(
            trackName = null,
            telvino = questions[index].telvino,
            number = index + 1,
            total = questions.size,
        )

    class Menu(
        val entry: LoggedTrackEntity,
        val dayIds: List<Long>,
        override val questions: List<TelvinoReview.Question>,
    ) : TelvinoSession()

    class Import(
        val prepared: PreparedImport,
        override val questions: List<TelvinoReview.Question>,
    ) : TelvinoSession()

    class SeparateImports(
        val batch: TelvinoReviewBatch<String>,
    ) : TelvinoSession() {
        // Flattened in the same track order as the batch, so index i here matches
        // batch.questionAt(i).
        override val questions: List<TelvinoReview.Question> =
            batch.tracks.flatMap(TelvinoReviewBatch.Track<String>::questions)

        override fun questionAt(index: Int): TelvinoQuestion =
            batch.questionAt(index)
    }
}
