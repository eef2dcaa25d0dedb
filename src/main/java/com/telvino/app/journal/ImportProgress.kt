package com.telvino.app.journal

/**
 * Avancement d'un import.
 */
sealed interface ImportProgress {

    /** Etape d'etalonnage, avant la lecture. */
    data object Calibrating : ImportProgress

    /** Avancement de la lecture : [done] sur [total]. */
    data class Reading(val done: Int, val total: Int) : ImportProgress
}
