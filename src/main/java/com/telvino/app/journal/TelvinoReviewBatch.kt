package com.telvino.app.journal

/**
 * Une session de revue regroupe plusieurs traces. Cet objet garde, pour chaque
 * question, l'indice de la trace dont elle provient.
 *
 * Les reponses donnees pour une trace ne servent donc pas a classer la
 * suivante.
 */
class TelvinoReviewBatch<T>(
    tracks: List<Track<T>>,
) {
    data class Track<T>(
        val key: T,
        val name: String,
        val questions: List<TelvinoReview.Question>,
    )

    data class Completed<T>(
        val track: Track<T>,
        val outcome: TelvinoReview.Outcome,
    )

    /**
     * Tracks without questions are dropped here, so every track index used below points into this
     * filtered list, not the constructor argument.
     */
    val tracks: List<Track<T>> = tracks.filter { it.questions.isNotEmpty() }

    private val flat: List<Pair<Int, TelvinoReview.Question>> =
        this.tracks.flatMapIndexed { trackIndex, track ->
            track.questions.map { trackIndex to it }
        }

    val total: Int
        get() = flat.size

    fun questionAt(index: Int): TelvinoQuestion {
        val (trackIndex, question) = flat[index]
        return TelvinoQuestion(
            trackName = tracks[trackIndex].name,
            telvino = question.telvino,
            number = index + 1,
            total = total,
        )
    }

    /**
     * Expects answers in question order, one per answered question. Returns null when none are
     * answered, or when more answers are given than questions exist.
     */
    fun completedBy(answers: List<TelvinoReview.Answer>): Completed<T>? {
        val nextIndex = answers.size
        val last = flat.getOrNull(nextIndex - 1) ?: return null
        val trackIndex = last.first

        // Un fichier n'est termine que si la prochaine question appartient a
        // un autre fichier, ou si toutes les questions de la session sont
        // repondues.
        if (flat.getOrNull(nextIndex)?.first == trackIndex) return null

        // A track's questions are contiguous in the flat list, so its first entry marks where its
        // answers start.
        val start = flat.indexOfFirst { it.first == trackIndex }
        val track = tracks[trackIndex]
        val trackAnswers = answers.subList(start, nextIndex)
        return Completed(
            track = track,
            outcome = TelvinoReview.outcome(track.questions, trackAnswers),
        )
    }
}
