package com.telvino.app.data.gpx

/**
 * Stats dérivées d'une piste à afficher dans la fiche voyage. Les trois premiers champs sont
 * des nombres bruts (à formater par l'UI) ; la durée estimée est donnée en minutes.
 *
 * [elevationAvailable] vaut `false` quand la piste ne porte pas la moindre donnée d'altitude :
 * l'UI ne doit alors afficher ni dénivelé, ni pente, ni altitude – pas même un « 0 » trompeur.
 */
data class TrackStats(
    val distanceMeters: Double,
    val elevationGainMeters: Double,
    val elevationLossMeters: Double,
    val estimatedDurationMinutes: Int,
    val elevationAvailable: Boolean = true,
)
