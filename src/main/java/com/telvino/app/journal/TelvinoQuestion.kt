package com.telvino.app.journal

import com.telvino.app.data.gpx.DetectedTelvino

/**
 * Contrat panneau ↔ orchestrateur pour la revue des bivouacs : ce que le panneau reçoit à chaque
 * question. Le panneau ne fait qu'afficher et répondre. Conserve le telvino complet
 * ([DetectedTelvino]) et non une vue aplatie.
 *
 * @param trackName nom du tracé, pour la ligne de contexte discrète ; `null` pour un tracé sans nom.
 * @param number rang de la question dans la séquence (`question 1 sur 2`).
 * @param total nombre total de questions de la séquence.
 */
data class TelvinoQuestion(
    val trackName: String?,
    val telvino: DetectedTelvino,
    val number: Int,
    val total: Int,
)
