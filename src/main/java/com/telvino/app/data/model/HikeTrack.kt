package com.telvino.app.data.model

/** A parsed route: optional name plus its ordered track points. */
data class HikeTrack(
    val name: String?,
    val points: List<TrackPoint>,
)
