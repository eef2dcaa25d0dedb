package com.telvino.app.ui.components

/**
 * Décision pure du délai anti-flash : un court travail ne doit pas ressembler à un
 * chargement. [shownAtMillis] est le moment où l'indicateur est (ou serait) apparu ;
 * [recheckInMillis] le délai avant la prochaine vérif.
 */
internal data class AntiFlashDecision(
    val visible: Boolean,
    val shownAtMillis: Long?,
    val recheckInMillis: Long?,
)
