package com.telvino.app.data.db

/** Résumé d'un import de photos. */
data class PhotoAddReport(
    val added: Int,
    val duplicatesSkipped: Int,
    val failed: Int,
)
