package com.telvino.app.data.model

import java.time.Instant

/** A single fix along a route. */
data class TrackPoint(
    val latitude: Double,
    val longitude: Double,
    val elevationMeters: Double?,
    val time: Instant?,
)
