package com.telvino.app.journal

/**
 * Applique une revue de bivouacs terminée à son tracé, jour par jour.
 *
 * Retourne `true` si des changements ont été enregistrés ; dans ce cas la calibration
 * automatique est rafraîchie.
 */
internal class TelvinoReviewApplier(
    private val model: JournalViewModel,
    private val completed: TelvinoReviewBatch.Completed<String>,
) {
    suspend operator fun invoke(): Boolean {
        val repo = model.repository
        val entryKey = completed.track.key
        val outcome = completed.outcome
        // If this call throws, the exception propagates and calibration is not refreshed.
        val applied =
            repo.applyTelvinoReviewByDayPosition(
                entryKey,
                outcome.splits,
                outcome.reviewVersion,
                outcome.pauses,
            )
        // Calibration is refreshed only after a saved change; false leaves it untouched.
        if (applied) {
            model.refreshAutoCalibration()
        }
        return applied
    }
}
