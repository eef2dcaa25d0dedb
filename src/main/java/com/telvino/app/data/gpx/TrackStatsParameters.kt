package com.telvino.app.data.gpx

/**
 * Paramètres numériques du calcul de dénivelé.
 */
data class TrackStatsParameters(
    val elevationWindowMeters: Double,
    val minMoveMeters: Double,
) {
    companion object {
        /**
         * Fenêtre du lissage de la courbe d'altitude.
         */
        const val ELEVATION_WINDOW_METERS = 50.0

        /**
         * Déplacement sous lequel une variation d'altitude est ignorée.
         */
        const val MIN_MOVE_METERS = 3.0

        /**
         * Version de l'algorithme de dénivelé.
         */
        const val ALGORITHM_VERSION = 4

        /**
         * Built from the two constants above, so editing either one also changes every stats
         * calculation that relies on DEFAULT.
         */
        val DEFAULT = TrackStatsParameters(
            elevationWindowMeters = ELEVATION_WINDOW_METERS,
            minMoveMeters = MIN_MOVE_METERS,
        )
    }
}
