package com.telvino.app.data.model

/** A telvino spot anchored to a point of a track. */
data class TelvinoPoint(
    val id: String,
    /** Index into the track's points this telvino anchors to. */
    val trackPointIndex: Int,
)
