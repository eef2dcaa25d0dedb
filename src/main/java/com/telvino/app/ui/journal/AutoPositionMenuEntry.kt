package com.telvino.app.ui.journal

/**
 * État de l'entrée de menu de positionnement automatique.
 *
 * - [HIDDEN] — entrée masquée.
 * - [GPS_ENABLED]/[TIME_ENABLED] — affichable, l'utilisateur peut agir.
 * - [GPS_ALREADY_THERE] — la position GPS est déjà présente.
 * - [TIME_ALREADY_THERE] — l'heure est déjà présente.
 */
internal enum class AutoPositionMenuEntry {
    /**
     * Every other state pairs a source, GPS or time, with whether its value is already present.
     */
    HIDDEN,
    GPS_ENABLED,
    GPS_ALREADY_THERE,
    TIME_ENABLED,
    TIME_ALREADY_THERE,
}
