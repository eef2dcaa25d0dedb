package com.telvino.app.journal

/** Bilan d'un import de fichiers en sorties séparées : importés, doublons ignorés, échecs. */
data class SeparateImportReport(
    val imported: Int,
    val duplicatesSkipped: Int,
    val failed: Int,
)
