package com.telvino.app.data.backup

/**
 * Résultat d'une tentative de restauration.
 */
sealed interface RestoreResult {
    /** Restauration appliquée. */
    data object Success : RestoreResult

    /**
     * Version de l'archive supérieure à ce que cette version de l'app sait lire.
     */
    data class VersionTooNew(val backupVersion: Int, val appVersion: Int) : RestoreResult

    /**
     * Toute autre erreur, avec son message.
     */
    data class Error(val message: String) : RestoreResult
}
