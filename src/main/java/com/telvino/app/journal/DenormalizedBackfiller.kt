package com.telvino.app.journal

import android.util.Log

/**
 * Rattrape les champs dénormalisés des tracés.
 *
 * Retourne `true` si le rattrapage a abouti ; un échec est journalisé et donne `false`
 * plutôt qu'une exception.
 */
internal class DenormalizedBackfiller(
    private val model: JournalViewModel,
) {
    /**
     * Any exception is caught and logged, never rethrown; callers only see true or false.
     */
    suspend operator fun invoke(): Boolean =
        runCatching { model.repository.backfillDenormalizedFields() }
            .onFailure { Log.w("JournalViewModel", "Rattrapage interrompu", it) }
            .isSuccess
}
