package com.telvino.app.data.model

import com.telvino.app.data.gpx.TrackStats

/** A subsection of a track together with its stats. */
data class Segment(
    val points: List<TrackPoint>,
    val stats: TrackStats,
)
