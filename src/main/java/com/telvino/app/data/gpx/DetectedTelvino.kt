package com.telvino.app.data.gpx

import java.time.Instant
import java.time.ZoneId

/**
 * Une nuit détectée entre deux points consécutifs : l'arrêt ([stopIndex], [stopAt]) et la reprise
 * ([resumeIndex], [resumeAt]), avec le fuseau local du lieu de l'arrêt.
 */
data class DetectedTelvino(
    val stopIndex: Int,
    val resumeIndex: Int,
    val stopAt: Instant,
    val resumeAt: Instant,
    val zone: ZoneId,
)
