package com.telvino.app.journal

import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.HikeTrack

/**
 * Une trace lue dont le contenu correspond a une trace existante, avec ses
 * bivouacs, le nom propose et le nom de la source.
 */
data class DuplicatePlanRequest(
    val track: HikeTrack,
    val telvinoPoints: List<TelvinoPoint>,
    val suggestedName: String,
    val sourceName: String,
)
