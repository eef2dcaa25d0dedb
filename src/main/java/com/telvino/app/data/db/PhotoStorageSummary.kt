package com.telvino.app.data.db

/** Résumé de stockage des photos. */
data class PhotoStorageSummary(
    val count: Int,
    val totalBytes: Long,
)
