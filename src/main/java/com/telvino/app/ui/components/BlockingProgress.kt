package com.telvino.app.ui.components

/**
 * Avancement d'une opération bloquante : son titre et, si connu, son compte.
 */
data class BlockingProgress(
    val title: String,
    /** Avancement courant ; null tant que rien n'est compté (travail indéterminé). */
    val done: Int? = null,
    val total: Int? = null,
)
