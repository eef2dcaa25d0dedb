package com.telvino.app.ui.journal

/**
 * Issue d'une demande d'ajout de photos : lancer la galerie tout de suite,
 * demander une permission, expliquer un refus, ou ne rien faire.
 *
 * - [IGNORED] : aucun effet visible.
 * - [OPEN_PICKER] : permission médias déjà accordée — ouvre le sélecteur.
 * - [REQUEST_PERMISSION] : permission à demander avant d'ouvrir le sélecteur.
 * - [EXPLAIN_BLOCKED] : permission refusée durablement — affiche une
 *   explication.
 */
internal enum class AddPhotosOutcome {
    IGNORED,
    OPEN_PICKER,
    REQUEST_PERMISSION,
    /**
     * Kept apart from REQUEST_PERMISSION: after a lasting refusal, an explanation is shown instead
     * of the request.
     */
    EXPLAIN_BLOCKED,
}
