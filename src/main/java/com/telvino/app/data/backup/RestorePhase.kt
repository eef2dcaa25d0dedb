package com.telvino.app.data.backup

/** Phase de la restauration. */
enum class RestorePhase {
    /** Extraction de l'archive. */
    EXTRACTION,

    /** Remplacement des données. */
    REPLACEMENT,
}
