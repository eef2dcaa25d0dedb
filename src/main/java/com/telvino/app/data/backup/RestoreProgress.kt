package com.telvino.app.data.backup

/** Snapshot émis le long de la restauration. */
data class RestoreProgress(
    val phase: RestorePhase,
    val done: Int,
    /** Null tant que le total est inconnu. */
    val total: Int?,
)
