package com.telvino.app.bilan

/**
 * Mois de l'année ayant le plus de sorties cumulées.
 *
 * @property monthOfYear mois de l'année concerné.
 * @property cumulativeCount nombre cumulé de sorties ce mois-là.
 * @property sinceYear année de départ du cumul.
 */
data class MostActiveMonthInsight(
    val monthOfYear: Int,
    val cumulativeCount: Int,
    val sinceYear: Int,
)
