package com.telvino.app.data.gpx

/**
 * Pause courte dans la chronologie d'une trace.
 *
 * @property startSeconds début de la pause, en secondes.
 * @property pausedSeconds durée de la pause, en secondes.
 * @property distanceMeters distance associée à la pause, en mètres.
 */
data class ShortTimelinePause(
    val startSeconds: Double,
    val pausedSeconds: Double,
    val distanceMeters: Double,
)
