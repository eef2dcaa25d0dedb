package com.telvino.app.ui.components

/** Affichage de la durée d'une figure. */
sealed interface DurationDisplay {
    /** Durée en secondes, estimée ou non ; [walkingSharePercent] = part de marche, si pertinente. */
    data class Resolved(
        val seconds: Long,
        val isEstimated: Boolean,
        val walkingSharePercent: Int? = null,
    ) : DurationDisplay

    /** Libellé nu : le chiffre est porté ailleurs. */
    data object PlainEstimate : DurationDisplay
}
