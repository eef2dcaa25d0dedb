package com.telvino.app.ui.components

/** Les trois figures d'affichage d'une mesure : distance, dénivelé positif et négatif. */
data class DisplayFigures(
    val distanceMeters: Double,
    val elevationGainMeters: Double,
    val elevationLossMeters: Double,
)
