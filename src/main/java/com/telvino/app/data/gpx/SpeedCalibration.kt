package com.telvino.app.data.gpx

/**
 * Calibration de la vitesse d'un segment.
 *
 * @property walkingSpeedKmh vitesse de marche sur plat, en km/h
 * @property elevationGainPenaltyMetersPerKm pénalité de dénivelé, en m par km
 */
data class SpeedCalibration(
    val walkingSpeedKmh: Double,
    val elevationGainPenaltyMetersPerKm: Double,
    /**
     * Fraction de pause, en pourcentage. 0 par défaut.
     */
    val pauseFractionPercent: Double = 0.0,
) {
    companion object {
        /**
         * One shared immutable instance; to change a single field, use copy() rather than
         * restating all three values.
         */
        val DEFAULT = SpeedCalibration(
            walkingSpeedKmh = 3.5,
            elevationGainPenaltyMetersPerKm = 100.0,
            pauseFractionPercent = 0.0,
        )
    }
}
