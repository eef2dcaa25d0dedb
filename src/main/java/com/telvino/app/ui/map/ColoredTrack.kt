/*
 * Pairs a hike track with an id and the colour used to draw it.
 */
package com.telvino.app.ui.map

import androidx.compose.ui.graphics.Color
import com.telvino.app.data.model.HikeTrack

data class ColoredTrack(
    val id: String,
    val track: HikeTrack,
    /** Couleur du tracé. */
    val color: Color,
)
